/*
 * Creates DefaultProgress instances bound to the given store and key. It holds no state, so one
 * factory can serve any number of tasks.
 */
package com.lanvebex.lifecycle.asyncOperation.implementations;

import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressDb;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressFactory;

public class DefaultProgressFactory implements IProgressFactory {
  public DefaultProgressFactory() {
  }

  @Override
  public IProgress create(IProgressDb db, String key) {
    return new DefaultProgress(db, key);
  }
}
