package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Creates ICompletion instances through one no-argument create method.
 */
public interface ICompletionFactory {
    ICompletion create();
}
