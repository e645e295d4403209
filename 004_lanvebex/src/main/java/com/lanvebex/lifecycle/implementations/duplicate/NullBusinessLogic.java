/*
 * Supplies an IBusinessLogic whose methods all do nothing: clone and new-object initialization
 * return without touching the objects, check and action hooks have no effect and throw nothing,
 * and the returning check reports true for every input.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.IBusinessLogic;

import matrix.db.Context;
import matrix.util.MatrixException;

public class NullBusinessLogic implements IBusinessLogic {

    @Override
    public void initializeClones(Context ctx, BLInput[] blInputArray) throws Exception {

        return;
    }

    @Override
    public void initializeClones_2(Context ctx, String branch, String prefix, BLInput[] blInputArray) throws Exception {
        
        return;
    }

    @Override
    public boolean invokeBLCheckWithReturn(Context ctx, BLInput input, String event)
            throws MatrixException {
    	// Returns true without reading input or event, so null arguments are accepted and every
    	// check passes.
    	return true;
    }

	@Override
	public void initializeNew(Context ctx, String[] ids) throws Exception {
        return;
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
