/*
 * Base implementation of the maturity-change contract for subclasses to extend, overriding only
 * what they support. Options and completion return empty JSON objects, while promote and demote
 * return a failure report saying there is no implementation.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleChangeMaturityAdapter implements ENOLifecycleChangeMaturityItf {

	//------------implemented methods------------------------------------------------

	public JSONObject GetOptions(Context context) {
		return new JSONObject();
	}

	public JSONObject Complete(Context context, JSONObject jsonObject) {
		return new JSONObject();
	}

	public JSONObject Promote(Context context, JSONObject jsonObject) {
		return GetDefaultResult();
	}

	public JSONObject Demote(Context context, JSONObject jsonObject) {
		return GetDefaultResult();
	}

	/**
	 * Builds {"status":"failure","results":[],"report":[{"error":"no
	 * implementation","physicalids":[]}]}. The JSON put calls declare checked exceptions, which
	 * are swallowed, so the object is returned even if a put fails.
	 */
	private JSONObject GetDefaultResult() {
		JSONObject oResult = new JSONObject();
		try {
			oResult.put("status", "failure");
			oResult.put("results", new JSONArray());
			JSONArray oPhysicalids = new JSONArray();
			String sError = "no implementation";
			JSONObject oReport = new JSONObject();
			oReport.put("error", sError);
			oReport.put("physicalids", oPhysicalids);
			JSONArray oReports = new JSONArray();
			oReports.put(oReport);
			oResult.put("report", oReports);
		}
		catch (Exception ex) {
			//no action needed
		}
		return oResult;
	}
}
