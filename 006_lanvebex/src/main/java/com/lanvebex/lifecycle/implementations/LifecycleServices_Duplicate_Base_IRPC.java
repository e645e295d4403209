/*
 * Duplicates IRPC objects through a PLM core modeler. It reads the "prefix" and "wholeStructure"
 * options and opens a modeler session. It gathers the entities behind every input physical id,
 * clones them all in one call with the prefix, and closes the session. It then builds the reply by
 * reading four attributes for each new physical id. The modeler and attribute service are set once
 * in the constructor and shared by every call. Collection uses the context passed to Duplicate,
 * while the attribute lookup uses the context given at construction.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_PLMCoreModeler;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Base class for the duplicate implementations for IRPC.
 */
public abstract class LifecycleServices_Duplicate_Base_IRPC extends LifecycleServices_Duplicate_Base {

	/**
	 * The PLM core modeler.
	 */
	private ServerAPI_PLMCoreModeler _plmCoreModeler;

	/**
	 * The attributes.
	 */
	private LifecycleAttributes _attributes;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 * @param plmCoreModeler
	 * @param attributes
	 * @param nls
	 */
	public LifecycleServices_Duplicate_Base_IRPC(Context context, Object plmCoreModeler, LifecycleAttributes attributes, NLSHelper nls) {
		super(context, nls);
		_attributes = attributes;
		// The modeler is passed as Object and cast here, so an argument of another type fails at
		// construction with a ClassCastException.
		_plmCoreModeler = (ServerAPI_PLMCoreModeler) plmCoreModeler;
	}

	/**
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateAdapter#Duplicate(matrix.db.Context, com.matrixone.json.JSONObject)
	 */
	@Override
	public JSONObject Duplicate(Context context, JSONObject inputData) throws Exception {
		// With no "prefix" option the prefix stays null, and with no "wholeStructure" option only
		// what getObjects returns for false is collected.
		String prefix = (String) JSONHelpers.getJSONOptionValue(inputData, "prefix", null);
		boolean wholeStructure = (Boolean) JSONHelpers.getJSONOptionValue(inputData, "wholeStructure", false);

		// Start the modeler
		_plmCoreModeler.initModelerSession();

		// Get IRPC objects to clone
		JSONArray elements = inputData.getJSONArray("data");
		// Entities from all inputs go into one list so a single clone call handles them, for
		// example inputs yielding 3 and 2 entities give a list of 5.
		List entities = new ArrayList();
		for (int i = 0; i < elements.length(); i++) {
			JSONObject element = elements.getJSONObject(i);

			entities.addAll(_plmCoreModeler.getObjects(element.getString("physicalid"), wholeStructure));
		}

		// Call the duplication
		List<String> result = _plmCoreModeler.cloneIRPCEntities(entities, prefix);

		// Stop the modeler
		_plmCoreModeler.closeModelerSession();

		// Build result
		return getResult(result);
	}

	/**
	 * Get the result.
	 * 
	 * @param objectsDuplicated
	 * @return
	 * @throws MatrixException
	 */
	private JSONObject getResult(List<String> objectsDuplicated) throws MatrixException {
		// Results
		JSONArray results = new JSONArray();
		// Each duplicated id gets its own attribute request built around a one-element "data"
		// array that holds its result object.
		for (String oid : objectsDuplicated) {
			JSONObject result = new JSONObject();
			result.put("physicalid", oid);

			// Data input
			JSONObject data = new JSONObject();
			JSONArray dataArray = new JSONArray();
			dataArray.put(result);
			data.put("data", dataArray);

			// Attributes
			JSONArray attributes = new JSONArray();
			// These four names must match the keys read back from the attribute result below.
			attributes.put("attribute[PLMReference.V_DerivedFrom]");
			attributes.put("majorid");
			attributes.put("logicalid");
			attributes.put("versionid");
			data.put("attributes", attributes);

			// Get attributes
			JSONObject attributesResult = _attributes.getAttributes(_context, data).getJSONObject(0);

			// Add attributes to result
			result.put("attribute[PLMReference.V_DerivedFrom]", attributesResult.get("attribute[PLMReference.V_DerivedFrom]"));
			result.put("majorid", attributesResult.get("majorid"));
			result.put("logicalid", attributesResult.get("logicalid"));
			result.put("versionid", attributesResult.get("versionid"));
			results.put(result);
		}

		// The entries are wrapped in a further array, so "results" looks like [[{...},{...}]].
		// Status is always "success" and the report is empty.
		JSONArray list = new JSONArray();
		list.put(results);
		JSONObject ret = new JSONObject();
		ret.put("status", "success");
		ret.put("results", list);
		ret.put("report", new JSONArray());
		return ret;
	}
}
