/*
 * Abstracts how an IProgress tracker is built for a store and key.
 */
package com.lanvebex.lifecycle.asyncOperation.interfaces;

public interface IProgressFactory {
  IProgress create(IProgressDb db, String key);
}
