package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Extends IClone with a setter for the composee types to exclude.
 */
public interface IClone2 extends IClone {
    void setExcludeComposeeTypes(String[] types);
}
