/*
 * Carries translated state, type and policy labels and serializes them as one JSON object under
 * the keys states, types and policies.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.util.MatrixException;

public class Translated {
    public String[] states;
    public String[] types;
    public String[] policies;

    public String toJson() throws MatrixException {
        JSONObject object = new JSONObject();
        JSONArray states = new JSONArray();
        JSONArray types = new JSONArray();
        JSONArray policies = new JSONArray();

        // A null array becomes an empty JSON array, so the output always has all three keys, and
        // elements keep their order.
        if (this.states != null) {
            for (String s : this.states) {
                states.put(s);
            }
        }
        if (this.types != null) {
            for (String t : this.types) {
                types.put(t);
            }
        }
        if (this.policies != null) {
            for (String p : this.policies) {
                policies.put(p);
            }
        }
        object.put("states", states);
        object.put("types", types);
        object.put("policies", policies);
        return object.toString();
    }
}
