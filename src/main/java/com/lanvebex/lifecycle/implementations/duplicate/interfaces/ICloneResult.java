package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Read-only view of one clone outcome: its BO/REL kind, source and target ids, object type, policy
 * and flags.
 */
public interface ICloneResult {
    CloneResultType getType();

    boolean intializeTitle();

    boolean isAggregatedCompletion();

    boolean isPartOfInput();

    String getSourceID();

    String getTargetID();

    String getObjectType();

    String getPolicy();
}
