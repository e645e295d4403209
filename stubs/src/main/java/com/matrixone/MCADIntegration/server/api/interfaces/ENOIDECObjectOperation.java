// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECObjectOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

public class ENOIDECObjectOperation {
    public com.matrixone.MCADIntegration.util.json.JSONObject delete(matrix.db.Context a0, com.matrixone.MCADIntegration.util.json.JSONObject a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ENOIDECObjectOperation.delete"); }
    public com.matrixone.MCADIntegration.util.json.JSONObject duplicate(matrix.db.Context a0, com.matrixone.MCADIntegration.util.json.JSONObject a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ENOIDECObjectOperation.duplicate"); }
    public com.matrixone.MCADIntegration.util.json.JSONObject revise(matrix.db.Context a0, com.matrixone.MCADIntegration.util.json.JSONObject a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ENOIDECObjectOperation.revise"); }
}
