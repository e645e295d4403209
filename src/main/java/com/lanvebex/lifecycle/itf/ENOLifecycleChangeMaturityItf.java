/*
 * Contract for maturity-change handlers: option retrieval, a completion step, promotion, demotion
 * and an extended promotion, each returning a JSON object.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface ENOLifecycleChangeMaturityItf
{
	public JSONObject		GetOptions( Context context);
	public JSONObject		Complete( Context ctx, JSONObject input );
	public JSONObject		Promote( Context ctx, JSONObject input );
	public JSONObject		Demote( Context ctx, JSONObject input );
	public JSONObject		Promote_Xtended( Context ctx, JSONObject input );

}
