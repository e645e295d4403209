/*
 * Business-logic steps for reusable objects. Each step takes the Context and caller-supplied
 * collections alongside its inputs, and every method returns void.
 */
package com.lanvebex.lifecycle.services;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IBusinessLogicForReusableObjects {
    void hasOpeningForReusableObjects(Context context, String[] ids, Set<String> hasScriptList);

    void computeRootsForReusableObjects(Context context, String[] objectIds, Map<String, String> rootsInput
            , Map<String, StringList> roots);

    /**
     * The opening, validation and computation runs share one signature: entities keyed by string,
     * extra parameters as one string, and a Boolean map keyed by string.
     */
    void runOpeningsForReusableObjects(Context context, Map<String, String> reusableEntities
            , String appendParameters, Map<String, Boolean> reusableResult)
            throws MatrixException;

    void runValidationForReusableObjects(Context context, Map<String, String> reusableEntities
            , String appendParameters, Map<String, Boolean> reusableResult)
            throws MatrixException;

    void runComputationForReusableObjects(Context context, Map<String, String> reusableEntities
            , String appendParameters, Map<String, Boolean> reusableResult)
            throws MatrixException;
}
