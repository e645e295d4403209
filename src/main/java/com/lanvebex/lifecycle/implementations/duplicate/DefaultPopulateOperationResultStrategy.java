/*
 * Filters clone results outside the API path. Basic duplication keeps only results whose
 * isPartOfInput is true, and no advanced-duplication filter is supplied, so getAdvDupFiltering
 * returns null.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.populateOperationResultStrategy;

import java.util.function.Predicate;

public class DefaultPopulateOperationResultStrategy implements populateOperationResultStrategy {

   @Override
   public Predicate<ICloneResult> getBasicDupFiltering() {
      return (p) -> p.isPartOfInput();
   }

   @Override
   public Predicate<ICloneResult>  getAdvDupFiltering(){
      return null;
   }
}
