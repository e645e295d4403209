/*
 * Declares six lifecycle services, each taking a database context and a JSON request and returning
 * a JSON result; LifecycleServicesAdapter answers each with a default failure.
 */
package com.lanvebex.lifecycle.interfaces;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public interface LifecycleServicesItf {

	public JSONObject duplicate(Context iContext, JSONObject iData);
	public JSONObject delete(Context iContext, JSONObject iData);
	public JSONObject promote(Context iContext, JSONObject iData);
	public JSONObject demote(Context iContext, JSONObject iData);
	public JSONObject revise(Context iContext, JSONObject iData);
	public JSONObject impact(Context iContext, JSONObject iData);
	
}
