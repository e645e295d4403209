/*
 * Wraps an error as JSON inside a checked exception. A ready JSONObject is stored as given, and a
 * plain message becomes {"report":[{"error":message}]}, which is built with javax.json and
 * re-parsed into a JSONObject.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.matrixone.json.JSONObject;

import javax.json.Json;
import javax.json.JsonObject;

public class CompletionException extends Exception {
    private JSONObject _error = null;

    public CompletionException(JSONObject error) {
        _error = error;
    }

    public CompletionException(String error) {
        try {
            JsonObject errorJson = Json.createObjectBuilder()
                    .add("report", Json.createArrayBuilder()
                            .add(Json.createObjectBuilder().add("error", error))).build();
            // Serializing and re-parsing converts the javax.json object into the JSONObject type
            // that getErrorJson returns; if this throws, _error stays null.
            _error = new JSONObject(errorJson.toString());
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    public JSONObject getErrorJson() {
        return _error;
    }

}
