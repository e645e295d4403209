/*
 * Supplies an IBusinessLogicForReusableObjects whose five methods return at once, never reading
 * their arguments or writing to the Set or Map passed in as result, so callers get back their
 * result collections exactly as they supplied them.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.services.IBusinessLogicForReusableObjects;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

public class NullBusinessLogicForReusableObjects implements IBusinessLogicForReusableObjects {

    @Override
    public void hasOpeningForReusableObjects(Context context, String[] strArray, Set<String> result) {
        return;
    }

    @Override
    public void computeRootsForReusableObjects(Context context, String[] asNodesLeadings, Map<String, String> clonedAndLeadingsMap, Map<String, StringList> result) {
        // No roots are computed, so result keeps only the entries the caller had already put in
        // it.
        return;
    }

    @Override
    public void runValidationForReusableObjects(Context context, Map<String, String> clonedAndBuilderMap, String context_Mode, Map<String, Boolean> result) {
        return;
    }

    @Override
    public void runComputationForReusableObjects(Context context, Map<String, String> clonedAndBuilderMap, String context_Mode, Map<String, Boolean> result) {
        return;
    }

    @Override
    public void runDefaultForReusableObjects(Context context, Map<String, String> clonedAndBuilderMap, String context_Mode, Map<String, Boolean> result) {
        return;
    }

}
