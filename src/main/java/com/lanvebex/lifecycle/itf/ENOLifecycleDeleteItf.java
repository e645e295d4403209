/*
 * Contract for delete handlers: option retrieval, a completion step and the delete itself, all
 * returning JSON.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface ENOLifecycleDeleteItf
{
	public JSONObject		GetOptions( Context context);
	public JSONObject		Complete( Context ctx, JSONObject input );
	public JSONObject		Delete( Context ctx, JSONObject input );

}
