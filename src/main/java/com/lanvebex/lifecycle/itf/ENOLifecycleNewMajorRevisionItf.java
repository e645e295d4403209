/*
 * Declares the new major revision contract: an options query plus Complete and NewMajorRevision
 * calls that each take and return JSON.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface ENOLifecycleNewMajorRevisionItf
{
	public JSONObject GetOptions(Context context);
	public JSONObject Complete(Context context, JSONObject jsonin);
	public JSONObject NewMajorRevision(Context context, JSONObject jsonin);
}
