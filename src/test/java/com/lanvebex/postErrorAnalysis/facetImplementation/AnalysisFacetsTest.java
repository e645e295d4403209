/*
 * Instantiates a facet adapter by class name and calls checkAvailability with a Context, a
 * selection of ids wrapped as navigate results, and an empty JSON object. For sharing, the answer
 * marks availability and lists targets by physical id in selection order, and an empty selection
 * yields only the available flag. The post-error adapter answers null until its expression is set
 * to true in Store.
 */
package com.lanvebex.postErrorAnalysis.facetImplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.properties.itf.DefaultObject_IMPLIED;
import com.lanvebex.properties.itf.ENOFacetsOperationsAdapter;
import com.lanvebex.properties.itf.ENONavigateResultItf;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import matrix.db.Context;
import standin.Store;

/**
 * The facet framework instantiates the adapter named by the facet declaration and asks it whether its
 * operation is available on the selection (objects given by id, answered with their physical ids).
 */
class AnalysisFacetsTest {

	private static JsonObject check(String adapter, String... ids) throws Exception {
		ENOFacetsOperationsAdapter a = (ENOFacetsOperationsAdapter) Class.forName(adapter).getDeclaredConstructor().newInstance();
		// Each id becomes a lambda implementation of ENONavigateResultItf returning a
		// DefaultObject_IMPLIED, so the selection can mix dotted ids and physical ids.
		List<ENONavigateResultItf> selection = java.util.Arrays.stream(ids).map(id -> (ENONavigateResultItf) () -> new DefaultObject_IMPLIED(id)).toList();
		return a.checkAvailability(new Context(), Map.of("selection", selection), Json.createObjectBuilder().build());
	}

	@Test
	void sharingIsAvailableOnTheSelectedObjects() throws Exception {
		Store.reload();
		JsonObject r = check("com.lanvebex.sharing.facetImplementation.ENOSharingFacetsOperationsAdapter", "1001.1.1.1", "A0000000000000000000000000000003");
		assertTrue(r.getBoolean("available"));
		var targets = r.getJsonObject("information").getJsonArray("targets");
		// The dotted id 1001.1.1.1 comes back as physical id A0000000000000000000000000000001, in
		// first position as it was selected.
		assertEquals("A0000000000000000000000000000001", targets.getJsonObject(0).getString("id"));
		assertEquals("A0000000000000000000000000000003", targets.getJsonObject(1).getString("id"));
		// With no ids the answer holds only the available flag and no information.
		assertEquals("{\"available\":true}", check("com.lanvebex.sharing.facetImplementation.ENOSharingFacetsOperationsAdapter").toString());
	}

	@Test
	void postErrorAnalysisFacetFollowsItsExpression() throws Exception {
		Store.reload();
		String adapter = "com.lanvebex.postErrorAnalysis.facetImplementation.ENOPostErrorAnalysisFacetsOperationsAdapter";
		assertNull(check(adapter, "1001.4.1.4"));
		Store.get().expressions.put("LifecycleExpressionPostErrorAnalysisFacet", "true");
		JsonObject r = check(adapter, "1001.4.1.4");
		assertTrue(r.getBoolean("available"));
		assertEquals("A0000000000000000000000000000004", r.getJsonObject("information").getJsonArray("targets").getJsonObject(0).getString("id"));
		// Reloading at the end removes the expression, so later tests do not see the facet
		// enabled.
		Store.reload();
	}
}
