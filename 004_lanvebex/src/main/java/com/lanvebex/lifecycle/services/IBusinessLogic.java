/*
 * Declares business-logic operations on a matrix Context: initializing cloned objects from BLInput
 * arrays, initializing new objects by id, and invoking a check or action named by a blUid.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IBusinessLogic {
    void initializeClones(Context ctx, BLInput[] inputs) throws Exception;
    void initializeClones_2(Context ctx, String parentId, String cloneReason, BLInput[] blInput) throws Exception;
    void initializeNew(Context ctx, String[] objectIds) throws Exception;
    void invokeBLCheck(Context ctx, BLInput blInput, String blUid) throws MatrixException;
    void invokeBLAction(Context ctx, BLInput blInput, String blUid) throws MatrixException;
    /**
     * Takes the same arguments as invokeBLCheck but returns a boolean instead of void.
     */
    boolean invokeBLCheckWithReturn(Context ctx, BLInput blInput, String blUid) throws MatrixException;
}
