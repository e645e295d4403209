/*
 * Base implementation of the delete contract, plus helpers that subclasses call around a delete.
 * Delete returns a failure report until overridden. Both helpers fill a completion object and hand
 * it to the singleton lifecycle extension services. Preprocessing packs the table from the input
 * ids and marks the origin as web. Postprocessing repacks after the core operation and links each
 * object to its input source.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public abstract class ENOLifecycleDeleteAdapter implements ENOLifecycleDeleteItf {

	//------------implemented methods------------------------------------------------

	public JSONObject GetOptions(Context context) {
		return new JSONObject();
	}

	public JSONObject Complete(Context context, JSONObject jsonObject) {
		return new JSONObject();
	}

	public JSONObject Delete(Context context, JSONObject jsonObject) {
		return GetDefaultResult();
	}

	protected JSONObject doPreprocessing(Context paramMap, ArrayList<String> paramList, Map<String, JSONObject> paramMap1, CompletionObject cObject, String strCommand, boolean trace) throws Exception {
		JSONObject oResult = new JSONObject();
        // A null completion object or a blank command skips the extension call and returns an
        // empty object.
        if (cObject == null || strCommand == null || strCommand.trim().isEmpty()) {
        	return oResult;
        }
        
        LifecycleExtensionServices lES=LifecycleExtensionServices.getInstance();
        
        // packing initial CompletionTable
        boolean isRootVersion = true;
        Hashtable<String, CompletionData> cTable=lES.packInitialCompletionTable(paramList, paramMap1, isRootVersion, cObject);
        // Table and origin are stored on the completion object first, because callPreprocessing
        // receives only that object, not the ids or JSON map.
        cObject.setCompletionTable(cTable);
    
        cObject.setOrigin(ENOLifecycleExtensionItf.ORIGIN_WEB);

        oResult=lES.callPreprocessing(paramMap, strCommand, trace, cObject);
        
        return oResult;
    }

	protected JSONObject doPostprocessing(Context paramMap, List<String> paramList, Hashtable<String, String> paramHashtable, String command, CompletionObject completionObject, boolean trace) throws Exception {
		JSONObject jsonResults = new JSONObject();
		// If any of these inputs is null, postprocessing is skipped and an empty object is
		// returned.
		if (null == completionObject || null == paramHashtable || null == paramList) {
			return jsonResults;
		}

		Hashtable completionTable = completionObject.getCompletionTable();

		// Copy of the input objects for the post-Webcore packing
		ArrayList<String> origObjects = new ArrayList<String>(paramList);

		LifecycleExtensionServices lES = LifecycleExtensionServices.getInstance();

		// Passing the copy leaves paramList untouched for the loop below, whatever the packing
		// call does with its list.
		lES.packPostWebcoreCompletionTable(origObjects, completionObject);

		// Re-set the origin of each input object from its input source,
		// when that source is itself in the completion table
		for (int id = 0; id < paramList.size(); id++) {
			// Example: for id "A" with input source "B", the origin of A becomes "B" only if both
			// A and B have table entries. Otherwise A keeps the origin it was packed with.
			String objNum = (String) paramList.get(id);
			CompletionData cData = (CompletionData) completionTable.get(objNum);
			if (null == cData) {
				continue;
			}
			String inputSource = (String) paramHashtable.get(objNum);

			if (null == inputSource || (!completionTable.containsKey(inputSource))) {
				continue;
			}

			cData.setObjectOrigin(inputSource);
		}

		// Does the Postprocessing
		jsonResults = lES.callPostprocessing(paramMap, command, trace, completionObject);

		return jsonResults;
	}

	/**
	 * Same failure report as the maturity adapter. Swallowed JSON exceptions mean the object is
	 * returned even if a put fails.
	 */
	private JSONObject GetDefaultResult()
	{
		JSONObject oResult = new JSONObject();
		try
		{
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
		catch (Exception ex)
		{
			//no action needed
		}
		return oResult;
	}
}
