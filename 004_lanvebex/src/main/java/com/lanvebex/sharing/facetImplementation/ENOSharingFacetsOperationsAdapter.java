/*
 * Answers an availability check by always reporting available as true. When any navigation results
 * are given, it also lists the physical id of each result's default object under
 * information.targets. Ids from every list in the items map are gathered first, in map iteration
 * order, and each one then becomes an object with an "id" field.
 */
package com.lanvebex.sharing.facetImplementation;

import com.lanvebex.properties.itf.ENOFacetsOperationsAdapter;
import com.lanvebex.properties.itf.ENONavigateResultItf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;

public class ENOSharingFacetsOperationsAdapter extends ENOFacetsOperationsAdapter {

	private static final Logger _logger = Logger.getLogger("com.lanvebex.sharing.facetImplementation.ENOSharingFacetsOperationsAdapter");

	public JsonObject checkAvailability(Context context, Map<String, List<ENONavigateResultItf>> items, JsonObject compositeIdParameters) {
		JsonObjectBuilder roots = null;
		JsonObjectBuilder result = null;
		List<String> roids = new ArrayList<String>();
		// The map keys are not used; only each navigation result's default object contributes a
		// physical id, and duplicates are kept.
		items.forEach((id, navs) -> navs.forEach(nav -> roids.add(nav.getDefaultObject().getPhysicalId(context))));
		if (roids.size() > 0) {
			JsonArrayBuilder roarray = null;
			for (String roid : roids) {
				JsonObjectBuilder robuilder = Json.createObjectBuilder();
				robuilder.add("id", roid);
				// The array builder is created lazily, so when roids is non-empty it is always set
				// by the end of the loop.
				if (roarray == null) {
					roarray = Json.createArrayBuilder();
				}
				roarray.add(robuilder);
			}
			if (roarray != null) {
				roots = Json.createObjectBuilder();
				roots.add("targets", roarray);
			}
		}
		result = Json.createObjectBuilder();
		result.add("available", true);
		// roots stays null when there are no targets
		if (roots != null) {
			result.add("information", roots);
		}
		// result is assigned just above, so this always builds a non-null object.
		return result != null ? result.build() : null;
	}
	
	

}
