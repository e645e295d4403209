package com.lanvebex.lifecycle.asyncOperation.interfaces;

import com.lanvebex.lifecycle.asyncOperation.AsyncOperationResult;
import com.lanvebex.lifecycle.services.IContext;

/**
 * Any lambda matching start can run as an asynchronous operation identified by trackingId.
 */
@FunctionalInterface
public interface AsyncOperationFunction {
  /**
   * Run the operation, reporting its progress through the given IProgress.
   */
  AsyncOperationResult start (IContext context, String trackingId, IProgress ip);
}
