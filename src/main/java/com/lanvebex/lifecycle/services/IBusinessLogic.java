/*
 * Runs business logic against a Context: initialization for cloned and new objects, and check or
 * action calls for a named event, with one check variant returning a boolean.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IBusinessLogic {
    void initializeClones(Context ctx, BLInput[] objectsToInit) throws Exception;

    void initializeNew(Context ctx, String[] objectsToInit) throws Exception;

    void invokeBLCheck(Context ctx, BLInput input, String event) throws MatrixException;

    void invokeBLAction(Context ctx, BLInput input, String event) throws MatrixException;

    boolean invokeBLCheckWithReturn(Context ctx, BLInput input, String event) throws MatrixException;

}
