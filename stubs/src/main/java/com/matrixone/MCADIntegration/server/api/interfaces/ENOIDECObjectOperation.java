// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECObjectOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

import com.matrixone.MCADIntegration.server.api.impl.ENODECObjectOperation;
import com.matrixone.MCADIntegration.util.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The MCAD object API over the MCAD JSON type (the work is done by ENODECObjectOperation). */
public class ENOIDECObjectOperation {
    private final ENODECObjectOperation op = new ENODECObjectOperation();

    public JSONObject delete(Context context, JSONObject input) throws MatrixException {
        return new JSONObject(op.delete(context, ENOIDECLifeCycleOperation.in(input)).toString());
    }

    public JSONObject duplicate(Context context, JSONObject input) throws MatrixException {
        return new JSONObject(op.duplicate(context, ENOIDECLifeCycleOperation.in(input)).toString());
    }

    public JSONObject revise(Context context, JSONObject input) throws MatrixException {
        return new JSONObject(op.revise(context, ENOIDECLifeCycleOperation.in(input)).toString());
    }
}
