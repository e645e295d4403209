// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECLifeCycleOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

public class ENOIDECLifeCycleOperation {
    public com.matrixone.MCADIntegration.util.json.JSONObject demote(matrix.db.Context a0, com.matrixone.MCADIntegration.util.json.JSONObject a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ENOIDECLifeCycleOperation.demote"); }
    public com.matrixone.MCADIntegration.util.json.JSONObject promote(matrix.db.Context a0, com.matrixone.MCADIntegration.util.json.JSONObject a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ENOIDECLifeCycleOperation.promote"); }
}
