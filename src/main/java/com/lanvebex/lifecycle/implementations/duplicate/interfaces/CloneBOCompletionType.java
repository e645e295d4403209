package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() values.
 */
public enum CloneBOCompletionType {
    None,               // no completion required
    AggregatedRep,      // completion required but result is in the aggregated representation
    Drawing,
    DesignTable
}
