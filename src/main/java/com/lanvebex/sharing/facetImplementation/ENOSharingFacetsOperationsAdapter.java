package com.lanvebex.sharing.facetImplementation;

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

/**
 * Facet adapter for sharing. Its availability check accepts any selection.
 */
public class ENOSharingFacetsOperationsAdapter extends ENOFacetsOperationsAdapter {

	private final static Logger _logger = Logger.getLogger(ENOSharingFacetsOperationsAdapter.class.getName());
	
	/**
	 * Reports the action as available and lists the physical ids of the selected objects as targets.
	 * @param context - User context
	 * @param navigationMap - Map whose values hold the selected objects
	 * @param configuration - A JsonObject that may contain extra data
	 * @return A JsonObject with the availability flag and the targets information
	 */
	public JsonObject checkAvailability(Context context, Map<String, List<ENONavigateResultItf>> navigationMap,
			JsonObject configuration) {

		JsonObjectBuilder nextStep = null;
		JsonObjectBuilder currentObject = null;
		JsonArrayBuilder currentArray = null;
		List<String> physicalIds = new ArrayList<String>();

		// Map keys are ignored. Every node in every list adds one id, and duplicates are kept.
		navigationMap.forEach((key, nodeList) -> {
			nodeList.forEach(node -> {
				physicalIds.add(node.getDefaultObject().getPhysicalId(context));
			});
		});
		// With no selected objects "information" is omitted, and the result is just {"available":
		// true}.
		if (physicalIds.size() > 0) {
			for (String oid : physicalIds) {
				currentObject = Json.createObjectBuilder().add("id", oid);
				currentArray = currentArray == null ? Json.createArrayBuilder() : currentArray;
				currentArray.add(currentObject);
			}
			if (currentArray != null) {
				nextStep = Json.createObjectBuilder().add("targets", currentArray);
			}
		}
		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
		// Reported as available whatever the selection holds.
		objectBuilder.add("available", true);
		if (nextStep != null) {
			objectBuilder.add("information", nextStep);
		}
		return objectBuilder != null ? objectBuilder.build() : null;
	}	
	

}
