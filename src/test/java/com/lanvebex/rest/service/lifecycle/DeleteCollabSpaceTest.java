/*
 * Runs the collab-space clean-up from start to finish: analyze lists what sits in Other Space,
 * move reassigns that object, and a second analyze confirms nothing is left. The store is read
 * directly to check the new project and owner.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The clean-up lists the objects of a collab space, then moves one to the target collab space. */
class DeleteCollabSpaceTest {

	private static final String OTHER = "A000000000000000000000000000000E";

	@Test
	void analyzeThenMoveEmptiesTheCollabSpace() throws Exception {
		TestServer.reset();
		// The target is a JSON object encoded as a string inside the request, hence the doubled
		// escaping.
		String analyze = "{\"data\":[{\"csname\":\"Other Space\",\"target\":\"{\\\"cs\\\":\\\"Common Space\\\",\\\"owner\\\":\\\"Test Everything\\\",\\\"org\\\":\\\"Company Name\\\"}\"}]}";
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/clean/cleananalyze", analyze);
		assertEquals(200, a.status(), a.body());
		var results = new JSONObject(a.body()).getJSONArray("results");
		assertEquals(1, results.length(), a.body());
		assertEquals(OTHER, results.getJSONObject(0).getString("ObjectID"));
		assertEquals("manualmove", results.getJSONObject(0).getString("actiontype"));
		// The analysis returns the target collab space in lower case, although the request named
		// it Common Space.
		assertEquals("common space", results.getJSONObject(0).getJSONObject("target").getString("cs"));

		TestServer.Answer m = TestServer.post(TestServer.LIFECYCLE + "/clean/cleanmove", "{\"data\":[{\"content\":[{\"objectID\":\"" + OTHER
				+ "\",\"targetcs\":\"Common Space\",\"targetowner\":\"Test Everything\",\"targetorg\":\"Company Name\"}]}]}");
		assertEquals(200, m.status(), m.body());
		// An empty report means the move raised no error for the object.
		assertEquals(0, new JSONObject(m.body()).getJSONArray("report").length(), m.body());
		assertEquals("Common Space", Store.get().obj(OTHER).project);
		assertEquals("Test Everything", Store.get().obj(OTHER).owner);
		assertEquals(0, new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/clean/cleananalyze", analyze).body()).getJSONArray("results").length());
	}
}
