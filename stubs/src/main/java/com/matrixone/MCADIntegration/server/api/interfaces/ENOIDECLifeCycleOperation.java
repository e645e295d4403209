// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECLifeCycleOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

import java.io.StringReader;

import com.matrixone.MCADIntegration.server.api.impl.ENODECLifeCycleOperation;
import com.matrixone.MCADIntegration.util.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The MCAD lifecycle API over the MCAD JSON type (the work is done by ENODECLifeCycleOperation). */
public class ENOIDECLifeCycleOperation {
    private final ENODECLifeCycleOperation op = new ENODECLifeCycleOperation();

    static JsonObject in(JSONObject input) {
        return Json.createReader(new StringReader(input.toString())).readObject();
    }

    public JSONObject demote(Context context, JSONObject input) throws MatrixException {
        return new JSONObject(op.demote(context, in(input)).toString());
    }

    public JSONObject promote(Context context, JSONObject input) throws MatrixException {
        return new JSONObject(op.promote(context, in(input)).toString());
    }
}
