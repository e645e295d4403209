/*
 * Duplicates generic business objects one at a time through the business-object API, applying an
 * optional prefix. Ids of the new copies go into "results" and ids of failed sources into a single
 * "report" entry. GetOptions offers only the prefix option.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_BusinessObject;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_BusinessObject extends LifecycleServices_Duplicate_Base {
	private ServerAPI_BusinessObject _boAPI;
	
	/**
	 * Basic constructor
	 * @param context
	 * @param boApi
	 * @param nls		Instance of NLS helper for options localization
	 */
	public LifecycleServices_Duplicate_BusinessObject(Context context, Object boApi, NLSHelper nls) {
		super(context, nls);
		
		_boAPI = (ServerAPI_BusinessObject)boApi;
	}

	public JSONObject Duplicate(Context context, JSONObject input) throws Exception {
		JSONArray successIds = new JSONArray();
		JSONArray failedIds = new JSONArray();
		
		JSONArray data = input.getJSONArray("data");
		// The prefix defaults to an empty string when the option is absent.
		String prefix = (String)JSONHelpers.getJSONOptionValue(input, "prefix", "");
		
		for (int idx = 0; idx < data.length(); idx++) {
			String objId = data.getJSONObject(idx).getString("physicalid");

			// A null return marks that object as failed. An exception is not caught, so it aborts
			// the loop and the method.
			String newId = _boAPI.cloneER(objId, prefix);
			
			if (newId != null) {
				JSONObject entry = new JSONObject();
				
				entry.put("physicalid", newId);
				
				// Each success is wrapped in its own one-element array, so two copies give
				// [[{physicalid:a}],[{physicalid:b}]].
				JSONArray entries = new JSONArray();
				entries.put(entry);
				
				successIds.put(entries);
			}
			else {
				failedIds.put(objId);
			}
		}
		
		String status = "success";
		JSONArray report = new JSONArray();
		
		// One failure marks the whole call as failed. For example, with 3 inputs and 1 failure the
		// status is "failure", results holds 2 entries and report holds one error listing the
		// failed id.
		if (failedIds.length() > 0) {
			status = "failure";
					
			JSONObject errorObj = new JSONObject();
			errorObj.put("error", "Duplicate failed");
			errorObj.put("physicalids", failedIds);
			
			report.put(errorObj);
		}
		
		JSONObject res = new JSONObject();
		res.put("status", status);
		res.put("results", successIds);
		res.put("report", report);
		
		return res;
	}

	public JSONObject GetOptions(Context context) throws MatrixException {
		JSONObject res = new JSONObject();
		
		JSONArray options = new JSONArray();
		
		options.put(CreatePrefixOption());
		
		res.put("options", options);
		
		return res;
	}
}
