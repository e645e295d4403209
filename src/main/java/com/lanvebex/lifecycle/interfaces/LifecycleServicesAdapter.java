package com.lanvebex.lifecycle.interfaces;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * Subclasses override only the services they support. Every other service returns the same failure
 * result instead of throwing.
 */
public abstract class LifecycleServicesAdapter implements LifecycleServicesItf {

	// Default implementation of 'duplicate' service
	public JSONObject duplicate(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }

	// Default implementation of 'delete' service
	public JSONObject delete(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }

	// Default implementation of 'promote' service
	public JSONObject promote(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }
	
	// Default implementation of 'demote' service
	public JSONObject demote(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }
	
	// Default implementation of 'revise' service
	public JSONObject revise(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }

	// Default implementation of 'impact' service
	public JSONObject impact(Context iContext, JSONObject iData) {
		return GetDefaultResult();
    }
	
	
	// Default results
	private JSONObject GetDefaultResult() {

		// A new object is built on every call, so a caller that edits the result does not change
		// what other calls receive.
		JSONObject oRes = new JSONObject();
		
		try {
			oRes.put("status", "failure");
			oRes.put("results", new JSONArray());
			
			JSONArray aPIds = new JSONArray();
			String sErrMsg = "no implementation";
			JSONObject oReportEntry = new JSONObject();
			oReportEntry.put("error", sErrMsg);
			// The report entry names no objects: physicalids is always an empty array.
			oReportEntry.put("physicalids", aPIds);
			
			JSONArray aReport = new JSONArray();
			aReport.put(oReportEntry);
			
			oRes.put("report", aReport);
		}
		catch (Exception ee) {
			
		}		
		return oRes;
	}
	
}
