/*
 * Holds translated state and type labels and serializes them as one JSON object with "states" and
 * "types" arrays.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.util.MatrixException;

public class Translated {
	public String[] states;
	public String[] types;

	/**
	 * A null array becomes an empty JSON array, so both keys are always present; states {"A"} with
	 * null types gives {"states":["A"],"types":[]}.
	 */
	public String toJson() throws MatrixException {
		JSONObject out = new JSONObject();
		JSONArray states = new JSONArray();
		JSONArray types = new JSONArray();
		if (this.states != null) {
			for (String state : this.states) {
				states.put(state);
			}
		}
		if (this.types != null) {
			for (String type : this.types) {
				types.put(type);
			}
		}
		out.put("states", states);
		out.put("types", types);
		return out.toString();
	}
}
