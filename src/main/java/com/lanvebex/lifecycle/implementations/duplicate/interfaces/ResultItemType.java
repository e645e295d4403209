package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Kind reported by IResultItem.getType: BO or REL.
 */
public enum ResultItemType {
    BO, REL
}
