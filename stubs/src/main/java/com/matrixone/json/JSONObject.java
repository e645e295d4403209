// Stand-in for the platform's com.matrixone.json.JSONObject: a small working replacement, not the platform's code.
package com.matrixone.json;

import java.util.Iterator;

import matrix.util.MatrixException;

/**
 * A JSON object over org.json: values that are objects or arrays come back as this package's types (live views);
 * Java lists and maps put in stay as they are (get gives them back) and are written out as JSON.
 */
public class JSONObject implements org.json.JSONString {
    final org.json.JSONObject o;

    public JSONObject() {
        o = new org.json.JSONObject();
    }

    public JSONObject(String source) throws MatrixException {
        try {
            o = new org.json.JSONObject(source);
        } catch (RuntimeException e) {
            throw new MatrixException("JSONObject: " + e.getMessage());
        }
    }

    JSONObject(org.json.JSONObject inner) {
        o = inner;
    }

    static Object unwrap(Object v) {
        if (v instanceof JSONObject) {
            return ((JSONObject) v).o;
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).a;
        }
        return v == null ? org.json.JSONObject.NULL : v;
    }

    static Object wrap(Object v) {
        if (v instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) v);
        }
        if (v instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) v);
        }
        return v;
    }

    public boolean contains(String key) {
        return o.has(key);
    }

    public Object get(String key) throws MatrixException {
        if (!o.has(key)) {
            throw new MatrixException("JSONObject[" + key + "] not found.");
        }
        return wrap(o.get(key));
    }

    public JSONArray getJSONArray(String key) {
        Object v = o.opt(key);
        if (v instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) v);
        }
        if (v instanceof java.util.Collection) {
            return new JSONArray(new org.json.JSONArray((java.util.Collection<?>) v));
        }
        throw new IllegalStateException("JSONObject[" + key + "] is not a JSONArray.");
    }

    public JSONObject getJSONObject(String key) {
        Object v = o.opt(key);
        if (v instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) v);
        }
        if (v instanceof java.util.Map) {
            return new JSONObject(new org.json.JSONObject((java.util.Map<?, ?>) v));
        }
        throw new IllegalStateException("JSONObject[" + key + "] is not a JSONObject.");
    }

    public String getString(String key) throws MatrixException {
        if (!o.has(key)) {
            throw new MatrixException("JSONObject[" + key + "] not found.");
        }
        return String.valueOf(o.get(key));
    }

    public boolean isNull(String key) {
        return o.isNull(key);
    }

    public Iterator<String> keys() throws MatrixException {
        return o.keys();
    }

    public int length() {
        return o.length();
    }

    public Object put(Object key, Object value) throws MatrixException {
        if (key == null) {
            throw new MatrixException("Null key.");
        }
        o.put(key.toString(), unwrap(value));
        return this;
    }

    public void put(String key, boolean value) throws MatrixException {
        o.put(key, value);
    }

    public void remove(String key) {
        o.remove(key);
    }

    /** The JSON text (also when the object sits inside a Java list or map that is written out). */
    @Override
    public String toJSONString() {
        return o.toString();
    }

    @Override
    public String toString() {
        return o.toString();
    }
}
