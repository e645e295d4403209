package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import java.util.function.Predicate;

/**
 * Supplies two ICloneResult predicates, one for basic duplicates and one for advanced duplicates.
 */
public interface populateOperationResultStrategy {

    Predicate<ICloneResult> getBasicDupFiltering();
    Predicate<ICloneResult> getAdvDupFiltering();
}
