// Stand-in for the platform's com.matrixone.MCADIntegration.util.json.JSONObject: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.util.json;

import matrix.util.MatrixException;

/** The MCAD integration's JSON object: text in, text out (over org.json). */
public class JSONObject {
    private final org.json.JSONObject o;

    public JSONObject(String source) throws MatrixException {
        try {
            o = new org.json.JSONObject(source);
        } catch (RuntimeException e) {
            throw new MatrixException("JSONObject: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return o.toString();
    }
}
