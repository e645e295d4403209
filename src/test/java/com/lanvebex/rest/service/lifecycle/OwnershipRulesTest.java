/*
 * Drives ownership/update, ownership/checkaccess and the ownership read. The update payloads are
 * built with OwnershipServiceTest.update, and the effects are read back from the objects'
 * ownership lists in the Store. The tests cover a repeated ADD replacing the access, REMOVE, the
 * refusal of a collab space of broader visibility, per-right access checks, and the error for an
 * unknown object.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** Rules behind the ownership service: removal, visibility of collab spaces, access checks, unknown objects. */
class OwnershipRulesTest {

	/**
	 * OTHER is the product held in the private collab space of another user.
	 */
	static final String OTHER = "A000000000000000000000000000000E";

	@Test
	void addAgainChangesTheAccessAndRemoveTakesTheOwnershipAway() throws Exception {
		TestServer.reset();
		// The replace turns the access into Edit. The second ADD with Read overrides it, so
		// afterwards the entry at index 0 holds Read's list "read,show".
		TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "ADD", null).replace("Read", "Edit"));
		TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "ADD", null));
		assertEquals("read,show", Store.get().obj(OwnershipServiceTest.ROOT).ownership.get(0).access);
		// REMOVE succeeds and leaves the object's ownership list empty.
		TestServer.Answer r = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "REMOVE", null));
		assertTrue(new JSONObject(r.body()).getBoolean("success"), r.body());
		assertTrue(Store.get().obj(OwnershipServiceTest.ROOT).ownership.isEmpty());
	}

	@Test
	void onlyACollabSpaceOfBroaderVisibilityIsRefused() throws Exception {
		TestServer.reset();
		// the object of the private "Other Space" cannot be shared with the public "Common Space"
		TestServer.Answer r = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OTHER, "ADD", "Common Space"));
		JSONObject body = new JSONObject(r.body());
		assertFalse(body.getBoolean("success"), r.body());
		// The refusal code 1501600 sits in the entry's result inside ownershipVector, not at the
		// top level, and the object's list stays empty.
		assertEquals("1501600", body.getJSONArray("ownershipVector").getJSONObject(0).getJSONArray("ownership").getJSONObject(0)
				.getJSONObject("result").getString("code"));
		assertTrue(Store.get().obj(OTHER).ownership.isEmpty());
		// on the public object the public collab space is accepted
		r = TestServer.post(TestServer.LIFECYCLE + "/ownership/update", OwnershipServiceTest.update(OwnershipServiceTest.ROOT, "ADD", "Common Space"));
		assertTrue(new JSONObject(r.body()).getBoolean("success"), r.body());
		// The collab space given in the update is stored in the ownership's project field.
		assertEquals("Common Space", Store.get().obj(OwnershipServiceTest.ROOT).ownership.get(0).project);
	}

	@Test
	void checkAccessGrantsTheUsersObjectAndContentAndSaysWhyOthersAreDenied() throws Exception {
		TestServer.reset();
		// A template filled per object by String.format; each entry asks for physical read and
		// physical modify.
		String in = "{\"objectID\":\"%s\",\"accessRight\":[{\"access\":{\"physical\":\"read\"}},{\"access\":{\"physical\":\"modify\"}}]}";
		// a module content ("cid:") is checked on its object, the user's own
		JSONObject out = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/ownership/checkaccess", "{\"boAccessRights\":[" + String.format(in, OwnershipServiceTest.ROOT)
				+ "," + String.format(in, OTHER) + "," + String.format(in, "cid:D0000000000000000000000000000041") + "]}").body());
		// On ROOT, the first right (read) is granted.
		assertTrue(out.getJSONArray("boAccessRights").getJSONObject(0).getJSONArray("accessRight").getJSONObject(0).getBoolean("right"), out.toString());
		// Every right asked on OTHER is denied, each with error code 1501602.
		for (Object right : out.getJSONArray("boAccessRights").getJSONObject(1).getJSONArray("accessRight")) {
			assertFalse(((JSONObject) right).getBoolean("right"), out.toString());
			assertEquals("1501602", ((JSONObject) right).getJSONObject("error").getString("code"));
		}
		// On the cid: entry, the second right (modify) is granted.
		assertTrue(out.getJSONArray("boAccessRights").getJSONObject(2).getJSONArray("accessRight").getJSONObject(1).getBoolean("right"), out.toString());
	}

	@Test
	void anUnknownObjectAnswersAnError() throws Exception {
		TestServer.reset();
		// An unknown object still answers 200, with success false and error code "0000000".
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/ownership", "{\"businessObject\":[{\"objectID\":\"A00000000000000000000000000000FF\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject body = new JSONObject(a.body());
		assertFalse(body.getBoolean("success"), a.body());
		assertEquals("0000000", body.getJSONObject("error").getString("code"));
	}
}
