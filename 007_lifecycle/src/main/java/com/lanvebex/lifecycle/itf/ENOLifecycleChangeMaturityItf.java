/*
 * Maturity-change extension contract with four operations: options, completion, promotion and
 * demotion. Each takes the session context, all but options also take a JSON request, and each
 * returns JSON.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface ENOLifecycleChangeMaturityItf {

	//------------abstract methods------------------------------------------------

	public JSONObject GetOptions(Context context);

	public JSONObject Complete(Context context, JSONObject jsonObject);

	public JSONObject Promote(Context context, JSONObject jsonObject);

	public JSONObject Demote(Context context, JSONObject jsonObject);
}
