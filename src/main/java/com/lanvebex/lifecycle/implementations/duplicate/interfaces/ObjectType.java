package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Distinguishes business objects from relationships in IObject.Type results.
 */
public enum ObjectType {
    BO, Rel
}
