package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * The three states an IOperationResult can report: undefined, success or failure.
 */
public enum OperationState {
    undefined, success, failure
}
