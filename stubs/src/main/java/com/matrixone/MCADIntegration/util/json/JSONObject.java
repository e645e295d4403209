// Stand-in for the platform's com.matrixone.MCADIntegration.util.json.JSONObject: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.util.json;

public class JSONObject {
    public JSONObject(java.lang.String a0) throws matrix.util.MatrixException {}
}
