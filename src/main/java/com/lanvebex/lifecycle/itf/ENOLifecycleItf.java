/*
 * Declares lifecycle operations on objects, each taking a context and a JSON argument object and
 * returning a JSON object; the argument and result layouts are left to implementations.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface ENOLifecycleItf
{
    public JSONObject duplicate(Context context, JSONObject args);
    public JSONObject delete(Context context, JSONObject args);
    public JSONObject promote(Context context, JSONObject args);
    public JSONObject demote(Context context, JSONObject args);
    public JSONObject revise(Context context, JSONObject args);
    public JSONObject impact(Context context, JSONObject args);

	public JSONObject newRevisionFrom(Context context, JSONObject args);
}
