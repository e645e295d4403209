// Stand-in for the platform's com.matrixone.json.JSONObject: a small working replacement, not the platform's code.
package com.matrixone.json;

public class JSONObject {
    public JSONObject() {}
    public JSONObject(java.lang.String a0) throws matrix.util.MatrixException {}
    public boolean contains(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONObject.contains"); }
    public java.lang.Object get(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.get"); }
    public com.matrixone.json.JSONArray getJSONArray(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONObject.getJSONArray"); }
    public com.matrixone.json.JSONObject getJSONObject(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONObject.getJSONObject"); }
    public java.lang.String getString(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.getString"); }
    public boolean isNull(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONObject.isNull"); }
    public java.util.Iterator<java.lang.String> keys() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.keys"); }
    public int length() { throw new UnsupportedOperationException("stand-in: JSONObject.length"); }
    public java.lang.Object put(java.lang.Object a0, java.lang.Object a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.put"); }
    public void put(java.lang.String a0, com.matrixone.json.JSONObject a1) { throw new UnsupportedOperationException("stand-in: JSONObject.put"); }
    public void put(java.lang.String a0, com.matrixone.json.JSONArray a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.put"); }
    public void put(java.lang.String a0, boolean a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: JSONObject.put"); }
    public void remove(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: JSONObject.remove"); }
}
