package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Result item for business objects that adds a flag marking root items.
 */
public interface IResultItemBO extends IResultItem {
    boolean getIsRoot();
}
