/*
 * Declares operations on reusable objects: two take object ids and caller-supplied collections,
 * and three run a validation, computation or default step for one relationship name, keyed by
 * blUid.
 */
package com.lanvebex.lifecycle.services;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public interface IBusinessLogicForReusableObjects {
    void hasOpeningForReusableObjects(Context ctx, String[] objectIds, Set<String> edges);
    void computeRootsForReusableObjects(Context ctx, String[] objectIds, Map<String, String> blUid, Map<String, StringList> edges);
    /**
     * These three run methods declare MatrixException; the two methods above declare no checked
     * exception.
     */
    void runValidationForReusableObjects(Context ctx, Map<String, String> inputDataByBLUid, String relationshipName, Map<String, Boolean> vaultByOID) throws MatrixException;
    void runComputationForReusableObjects(Context ctx, Map<String, String> inputDataByBLUid, String relationshipName, Map<String, Boolean> vaultByOID) throws MatrixException;
    void runDefaultForReusableObjects(Context ctx, Map<String, String> inputDataByBLUid, String relationshipName, Map<String, Boolean> vaultByOID) throws MatrixException;
}
