/*
 * Decides whether the post error analysis facet is offered for the current selection, and
 * describes that selection. It gathers the physical ids of every navigated object, then returns an
 * availability object only when a lifecycle expression evaluates to true.
 */
package com.lanvebex.postErrorAnalysis.facetImplementation;

import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.properties.itf.ENOFacetsOperationsAdapter;
import com.lanvebex.properties.itf.ENONavigateResultItf;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import matrix.db.Context;

public class ENOPostErrorAnalysisFacetsOperationsAdapter extends ENOFacetsOperationsAdapter {

	private static final Logger _logger = Logger.getLogger(ENOPostErrorAnalysisFacetsOperationsAdapter.class.getName());

	public ENOPostErrorAnalysisFacetsOperationsAdapter() {
		super();

	}

	public JsonObject checkAvailability(Context ctx, Map<String, List<ENONavigateResultItf>> customProperties, JsonObject args) {
		JsonObjectBuilder jsonObjectAvailability = null;
		JsonObjectBuilder jsonObjectInformation = null;
		List<String> selectionValues = new ArrayList<>();
		// Flattens all facets into one id list in map iteration order; an id selected under two
		// facets appears twice.
		customProperties.forEach((facetName, selectedObjectsResult) -> {
			selectedObjectsResult.forEach(navigateResultItf -> {
				selectionValues.add(navigateResultItf.getDefaultObject().getPhysicalId(ctx));
			});
		});
		// The expression is evaluated even when nothing is selected.
		boolean isLifeCycleExpressionValue =  LifecycleServices.getExpressionValue(ctx, "LifecycleExpressionPostErrorAnalysisFacet");
		if(selectionValues.size() > 0 ){
			JsonArrayBuilder targetsArray = null;
			 for (String selectionValue : selectionValues) {
				JsonObjectBuilder selectJson = Json.createObjectBuilder();
				selectJson.add("id", selectionValue);
				// The array is built on the first id, so inside this branch it never stays null.
				if (targetsArray == null)
					targetsArray = Json.createArrayBuilder();
				targetsArray.add(selectJson);
			}
			if (targetsArray != null) {
				jsonObjectInformation = Json.createObjectBuilder();
				jsonObjectInformation.add("targets", targetsArray);
			}
		}
		// A false expression yields null, not an object with available set to false.
		if (true == isLifeCycleExpressionValue){
			jsonObjectAvailability = Json.createObjectBuilder();
			jsonObjectAvailability.add("available", true);
			// no selection means no information block
			if (jsonObjectInformation != null)
				jsonObjectAvailability.add("information", jsonObjectInformation);
		}
		// For ids a and b this builds
		// {"available":true,"information":{"targets":[{"id":"a"},{"id":"b"}]}}.
		return jsonObjectAvailability != null ? jsonObjectAvailability.build() : null;
	}

}
