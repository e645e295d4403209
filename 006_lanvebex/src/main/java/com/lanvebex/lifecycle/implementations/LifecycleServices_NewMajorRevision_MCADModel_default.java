/*
 * Creates new major revisions of MCAD models through the DEC "revise" lifecycle operation. Each
 * entry in "results" and "report" is tagged with the same impl class name. An errorMessage, or any
 * exception, is turned into a failure status with an empty results array and the error text in
 * report.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class LifecycleServices_NewMajorRevision_MCADModel_default extends ENOLifecycleNewMajorRevisionAdapter {
	
	@Override
	public JSONObject NewMajorRevision(Context context, JSONObject input) {
		JSONObject output = new JSONObject();
		try {
			// This is a static call, so the revision uses no instance state.
			output = ServerAPI_DEC.callDECLifecycleOperationItf("revise", input, context);
			if(output != null) {
				if(output.contains("results")) {
					JSONArray resultsArray = output.getJSONArray("results");
					for(int idx = 0; idx < resultsArray.length(); idx++) {
						resultsArray.getJSONObject(idx).put("impl", "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
				if(output.contains("report")) {
					JSONArray reportArray = output.getJSONArray("report");
					for(int idx = 0; idx < reportArray.length(); idx++) {
						reportArray.getJSONObject(idx).put("impl", "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
				// This check runs after tagging, and the catch then replaces the tagged results
				// with an empty array. Other keys, such as errorMessage, stay on the output.
				if(output.contains("errorMessage")) {
					throw new Exception(output.getString("errorMessage"));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			String status = "failure";
			JSONArray results = new JSONArray();
			JSONArray report = new JSONArray();
			JSONObject errorJO = new JSONObject();
			try {
				errorJO.put("error", e.getMessage());
				report.put(errorJO);
				
				// These puts write into the object DEC returned, or into the initial empty object
				// if the call itself threw.
				output.put("status", status);
				output.put("results", results);
				output.put("report", report);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
		}
		return output;
	}
}
