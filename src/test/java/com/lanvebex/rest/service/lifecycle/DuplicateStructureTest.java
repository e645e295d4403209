/*
 * Duplicates the sample root product with a name prefix, then checks the copy in the Store: its
 * name, its PLMEntity.V_Name attribute and its outgoing relations must match the source's. The
 * ends helper is also used by DuplicateRulesTest.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** A duplicate makes a new object with the source's attributes and connections. */
class DuplicateStructureTest {

	@Test
	void duplicateCopiesAttributesAndConnections() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/duplicate/structure",
				"{\"data\":[{\"physicalid\":\"A0000000000000000000000000000001\",\"type\":\"VPMReference\",\"title\":\"Root Product\","
						+ "\"isRootNode\":true,\"operation\":\"duplicate\",\"relations\":[]}],\"options\":[{\"key\":\"prefix\",\"value\":\"Copy of \"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject res = new JSONObject(a.body());
		assertEquals("success", res.getString("status"), a.body());
		JSONObject item = res.getJSONArray("results").getJSONArray(0).getJSONObject(0);
		assertEquals("A0000000000000000000000000000001", item.getString("sourceid"));

		Store s = Store.get();
		Store.Obj src = s.obj("A0000000000000000000000000000001"), copy = s.obj(item.getString("physicalid"));
		// The prefix option is put in front of the source's name.
		assertEquals("Copy of prd-00000001", copy.name);
		assertEquals(src.attributes.get("PLMEntity.V_Name"), copy.attributes.get("PLMEntity.V_Name"));
		assertEquals(ends(s, src), ends(s, copy));
	}

	/**
	 * Each relation becomes "type>target id>attributes", and the list is sorted so two objects
	 * compare equal whatever order their relations are stored in. The target id is read through
	 * s.obj(r.to).
	 */
	static List<String> ends(Store s, Store.Obj o) {
		return s.relsFrom(o).stream().map(r -> r.type + ">" + s.obj(r.to).physicalid + ">" + r.attributes).sorted().collect(Collectors.toList());
	}
}
