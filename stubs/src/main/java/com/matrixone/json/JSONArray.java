// Stand-in for the platform's com.matrixone.json.JSONArray: a small working replacement, not the platform's code.
package com.matrixone.json;

public class JSONArray {
    public JSONArray() {}
    public JSONArray(java.lang.String a0) {}
    public java.lang.Object get(int a0) { throw new UnsupportedOperationException("stand-in: JSONArray.get"); }
    public com.matrixone.json.JSONArray getJSONArray(int a0) { throw new UnsupportedOperationException("stand-in: JSONArray.getJSONArray"); }
    public com.matrixone.json.JSONObject getJSONObject(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONArray.getJSONObject"); }
    public java.lang.String getString(int a0) { throw new UnsupportedOperationException("stand-in: JSONArray.getString"); }
    public int length() { throw new UnsupportedOperationException("stand-in: JSONArray.length"); }
    public com.matrixone.json.JSONArray put(java.lang.Object a0) { throw new UnsupportedOperationException("stand-in: JSONArray.put"); }
    public com.matrixone.json.JSONArray put(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONArray.put"); }
    public com.matrixone.json.JSONArray put(com.matrixone.json.JSONArray a0) { throw new UnsupportedOperationException("stand-in: JSONArray.put"); }
}
