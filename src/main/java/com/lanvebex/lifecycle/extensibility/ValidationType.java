/*
 * Kinds of validation, listed by IOperationValidation.types and set in ValidationOptions.
 */
package com.lanvebex.lifecycle.extensibility;

public enum ValidationType {
    Input,
    Execution,
}
