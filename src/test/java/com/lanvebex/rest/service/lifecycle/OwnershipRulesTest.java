package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** Rules behind the ownership service: removal, visibility of collab spaces, access checks, unknown objects. */
class OwnershipRulesTest {

	static final String OTHER = "A000000000000000000000000000000E";

	@Test
	void addAgainChangesTheAccessAndRemoveTakesTheOwnershipAway() throws Exception {
		TestServer.reset();
		TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "ADD", null).replace("Read", "Edit"));
		TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "ADD", null));
		assertEquals("read,show", Store.get().obj(OwnershipServiceTest.ROOT).ownership.get(0).access);
		TestServer.Answer r = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "REMOVE", null));
		assertTrue(new JSONObject(r.body()).getBoolean("success"), r.body());
		assertTrue(Store.get().obj(OwnershipServiceTest.ROOT).ownership.isEmpty());
	}

	@Test
	void aCollabSpaceOfBroaderVisibilityIsRefused() throws Exception {
		TestServer.reset();
		// the object of the private "Other Space" cannot be shared with the public "Common Space"
		TestServer.Answer r = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OTHER, "ADD", "Common Space"));
		JSONObject body = new JSONObject(r.body());
		assertFalse(body.getBoolean("success"), r.body());
		assertEquals("1501600", body.getJSONArray("ownershipVector").getJSONObject(0).getJSONArray("ownership").getJSONObject(0)
				.getJSONObject("result").getString("code"));
		assertTrue(Store.get().obj(OTHER).ownership.isEmpty());
	}

	@Test
	void checkAccessDeniesAnotherUsersObjectAndGrantsTheUsersContent() throws Exception {
		TestServer.reset();
		String in = "{\"boAccessRights\":[{\"objectID\":\"%s\",\"accessRight\":[{\"access\":{\"physical\":\"modify\"}}]}]}";
		JSONObject other = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/ownership/checkaccess", String.format(in, OTHER)).body());
		JSONObject right = other.getJSONArray("boAccessRights").getJSONObject(0).getJSONArray("accessRight").getJSONObject(0);
		assertFalse(right.getBoolean("right"), other.toString());
		assertEquals("1501602", right.getJSONObject("error").getString("code"));
		// a module content ("cid:") is checked on its object, the user's own
		JSONObject content = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/ownership/checkaccess", String.format(in, "cid:D0000000000000000000000000000041")).body());
		assertTrue(content.getJSONArray("boAccessRights").getJSONObject(0).getJSONArray("accessRight").getJSONObject(0).getBoolean("right"), content.toString());
	}

	@Test
	void anUnknownObjectAnswersAnError() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/ownership", "{\"businessObject\":[{\"objectID\":\"A00000000000000000000000000000FF\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject body = new JSONObject(a.body());
		assertFalse(body.getBoolean("success"), a.body());
		assertTrue(body.has("error"));
	}
}
