/*
 * Duplicates MCAD items by handing the request to the DEC server API rather than cloning objects
 * locally. Duplicate reads the advanced flag, and getDECCallInput rewrites each entry of the input
 * "data" array with the chosen suffix and, in plain mode only, a wholeStructure flag. The flag
 * also picks the DEC operation, "duplicate" or "advancedDuplicate", and DEC's reply is returned as
 * is. The suffix and advanced option builders are provided for option lists.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class LifecycleServices_Duplicate_Base_MCAD extends LifecycleServices_Duplicate_Base {
	private ServerAPI_DEC _decApi;

	/**
	 * Basic constructor
	 * @param context
	 * @param decApi
	 * @param nls		Instance of NLS helper for options localization
	 */
	public LifecycleServices_Duplicate_Base_MCAD(Context context, Object decApi, NLSHelper nls) {
		super(context, nls);
		
		// The cast happens at construction, so an argument of another type fails here with a
		// ClassCastException rather than later during Duplicate.
		_decApi = (ServerAPI_DEC)decApi;
	}
	
	protected JSONObject CreateSuffixOption() throws MatrixException {
		return CreateOption("suffix", "duplicate.options.suffix", "text", "");
	}
	
	protected JSONObject CreateAdvancedOption() throws MatrixException {
		return CreateOption("advanced", "duplicate.options.advanced", "accordion", true);
	}
	
	private JSONObject getDECCallInput(JSONObject input, boolean advanced) throws MatrixException {
		// A missing suffix option yields null, and the entries are then sent without any suffix
		// key.
		String suffix = (String)JSONHelpers.getJSONOptionValue(input, "suffix", null);
		boolean wholeStructure = (Boolean)JSONHelpers.getJSONOptionValue(input, "wholeStructure", false);
		
		JSONArray data = input.getJSONArray("data");
		
		JSONArray newData = new JSONArray();
		
		for (int idx = 0; idx < data.length(); idx++) {
			JSONObject modifiedObject = data.getJSONObject(idx);
			
			if (suffix != null) {
				modifiedObject.put("suffix", suffix);
			}
			// In advanced mode wholeStructure is left unset on every entry.
			if (!advanced) {
				// A CATAnalysis entry is always duplicated with its whole structure, whatever the
				// option says. Values are strings, for example "true" or "false".
				if (modifiedObject.getString("type").equals("CATAnalysis")) {
					modifiedObject.put("wholeStructure", Boolean.toString(true));
				}
				else {
					modifiedObject.put("wholeStructure", Boolean.toString(wholeStructure));
				}
			}
			
			newData.put(modifiedObject);
		}
		
		// Only "data" is forwarded, so any other keys of the input are dropped.
		JSONObject res = new JSONObject();
		res.put("data", newData);
		
		return res;
	}
	
	public JSONObject Duplicate(Context context, JSONObject input) throws Exception {
		boolean isAdvanced = (Boolean)JSONHelpers.getJSONOption(input, "advanced", "usingAdvancedDuplicate", false);
		
		JSONObject decCallInputJO = getDECCallInput(input, isAdvanced);
		
		String operation = "duplicate";
		if (isAdvanced)
			operation = "advancedDuplicate";
		
		return _decApi.callDECObjectOperation(operation, decCallInputJO);
	}
}
