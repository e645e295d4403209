package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.IBusinessLogic;

import matrix.db.Context;

public class NullBusinessLogic implements IBusinessLogic {

    @Override
    public void initializeClones(Context context, BLInput[] inputs) throws Exception {
    }

    @Override
    public void initializeClones_2(Context context, String fbName,
            String tbName, BLInput[] inputs) throws Exception {
    }

    @Override
    public void initializeNew(Context context, String[] params) throws Exception {
    }

}
