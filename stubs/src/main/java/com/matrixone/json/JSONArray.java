// Stand-in for the platform's com.matrixone.json.JSONArray: a small working replacement, not the platform's code.
package com.matrixone.json;

import matrix.util.MatrixException;

/** A JSON array over org.json: elements that are objects or arrays come back as this package's types (live views). */
public class JSONArray implements org.json.JSONString {
    final org.json.JSONArray a;

    public JSONArray() {
        a = new org.json.JSONArray();
    }

    public JSONArray(String source) {
        a = new org.json.JSONArray(source);
    }

    JSONArray(org.json.JSONArray inner) {
        a = inner;
    }

    public Object get(int index) {
        return JSONObject.wrap(a.get(index));
    }

    public JSONArray getJSONArray(int index) {
        Object v = a.opt(index);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        return new JSONArray(a.getJSONArray(index));
    }

    public JSONObject getJSONObject(int index) throws MatrixException {
        Object v = a.opt(index);
        if (v instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) v);
        }
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new MatrixException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public String getString(int index) {
        return String.valueOf(a.get(index));
    }

    public int length() {
        return a.length();
    }

    public JSONArray put(Object value) {
        a.put(JSONObject.unwrap(value));
        return this;
    }

    public JSONArray put(String value) {
        a.put(JSONObject.unwrap(value));
        return this;
    }

    public JSONArray put(JSONArray value) {
        a.put(JSONObject.unwrap(value));
        return this;
    }

    /** The JSON text (also when the array sits inside a Java list or map that is written out). */
    @Override
    public String toJSONString() {
        return a.toString();
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
