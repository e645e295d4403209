/*
 * No-op IBusinessLogic: initialization hooks do nothing, every check passes and every action does
 * nothing, so duplication can run without business rules.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.IBusinessLogic;

import matrix.db.Context;
import matrix.util.MatrixException;

public class NullBusinessLogic implements IBusinessLogic {

    @Override
    public void initializeClones(Context context, BLInput[] inputs) throws Exception {
    }

    public void initializeClones_2(Context context, String fbName,
            String tbName, BLInput[] inputs) throws Exception {
    }

    @Override
    public void initializeNew(Context context, String[] params) throws Exception {
    }

    @Override
    public boolean invokeBLCheckWithReturn(Context ctx, BLInput input, String event)
            throws MatrixException {
        // Always true, so callers see every check as passed.
        return true;
    }

    @Override
    public void invokeBLCheck(Context ctx, BLInput input, String event)
            throws MatrixException {
        return;
    }

    @Override
    public void invokeBLAction(Context ctx, BLInput input, String event)
            throws MatrixException {
        return;
    }

}
