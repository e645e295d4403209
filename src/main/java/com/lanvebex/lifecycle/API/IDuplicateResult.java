/*
 * Describes the outcome of a duplication: the per-item results, an overall operation state, and
 * the list of reported errors.
 */
package com.lanvebex.lifecycle.API;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultErrorItem;

import java.util.List;

public interface IDuplicateResult {
  List<IResultItem> getResult();
  OperationState getState();
  List<ResultErrorItem> getErrors();
}
