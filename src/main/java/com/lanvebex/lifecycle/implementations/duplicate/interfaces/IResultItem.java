package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Common view of a result item: its kind plus its target and source ids.
 */
public interface IResultItem {
    ResultItemType getType();

    String getTargetID();

    String getSourceID();
}
