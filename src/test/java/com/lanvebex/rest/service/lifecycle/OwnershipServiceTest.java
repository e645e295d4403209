package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** An ownership update adds an ownership entry to the object, the ownership vector reads it back; logical accesses of its policy. */
class OwnershipServiceTest {

	static final String ROOT = "A0000000000000000000000000000001";

	/** An ownership update of the object for the organization, with the collab space when one is given. */
	static String update(String id, String operation, String collabSpace) {
		// Without a collab space only the organization is sent, and the stored project stays
		// empty.
		String cs = collabSpace == null ? "" : ",\"collabSpace\":{\"collabSpaceID\":\"" + collabSpace + "\"}";
		// Always asks for the logical access Read; callers replace "Read" to ask for another.
		return "{\"ownershipVector\":[{\"objectID\":\"" + id + "\",\"ownership\":[{\"operation\":\"" + operation
				+ "\",\"owner\":{\"comment\":\"shared\",\"organization\":{\"orgID\":\"Company Name\"}" + cs
				+ "},\"access\":{\"logical\":\"Read\"}}]}]}";
	}

	@Test
	void updateAddsAnOwnershipThatTheVectorReadsBack() throws Exception {
		TestServer.reset();
		TestServer.Answer u = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", update(ROOT, "ADD", null));
		assertEquals(200, u.status(), u.body());
		assertTrue(new JSONObject(u.body()).getBoolean("success"), u.body());
		// the organization alone ("-" for the collab space), with the access list of Read
		Store.Ownership added = Store.get().obj(ROOT).ownership.get(0);
		// Read is stored as the access list "read,show"; the project part is empty.
		assertEquals("Company Name||read,show", added.organization + "|" + added.project + "|" + added.access);

		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/ownership", "{\"businessObject\":[{\"objectID\":\"" + ROOT + "\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject ownership = new JSONObject(a.body()).getJSONArray("ownershipVector").getJSONObject(0).getJSONArray("ownership").getJSONObject(0);
		assertEquals("Company Name", ownership.getJSONObject("owner").getJSONObject("organization").getString("orgTitle"));
		// With no collab space the answer has no collabSpace key at all, not an empty one.
		assertFalse(ownership.getJSONObject("owner").has("collabSpace"), ownership.toString());
		// a product's policy keeps its own logical names
		assertEquals("Read", ownership.getJSONObject("access").getString("logical"));

		// the logical accesses of the object's policy, from the DomainAccess page of the data
		TestServer.Answer l = TestServer.post(TestServer.LIFECYCLE + "/ownership/logicalaccess", "{\"businessObject\":[{\"objectID\":\"" + ROOT + "\"}]}");
		assertEquals(200, l.status(), l.body());
		String access = new JSONObject(l.body()).getJSONArray("accessList").getJSONObject(0).getJSONArray("access").toString();
		// The policy's list holds at least Read, Edit and Full.
		assertTrue(access.contains("\"logical\":\"Read\"") && access.contains("\"logical\":\"Edit\"") && access.contains("\"logical\":\"Full\""), access);
	}
}
