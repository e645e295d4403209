/*
 * Starts an asynchronous duplicate, polls progress/get until it returns a result, and checks the
 * copy against its source in the store.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** An asynchronous duplicate answers a progress id; progress/get reports it until the result. */
class DuplicateProgressTest {

	/** Polls progress/get until it answers something other than progress data. */
	static TestServer.Answer awaitResult(String id) throws Exception {
		// The test polls at most 100 times, 100 ms apart, about ten seconds in all, before it
		// gives up.
		for (int i = 0; i < 100; i++) {
			TestServer.Answer p = TestServer.post(TestServer.LIFECYCLE + "/progress/get", "{\"id\":\"" + id + "\"}");
			// An answer with a message field is still progress; anything else, including a non-200
			// status, is taken as the result.
			if (p.status() != 200 || !new JSONObject(p.body()).has("message")) return p;
			Thread.sleep(100);
		}
		throw new AssertionError("no result for " + id);
	}

	@Test
	void startThenProgressGivesTheDuplicate() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/duplicate/start",
				"{\"data\":[{\"physicalid\":\"A0000000000000000000000000000004\",\"type\":\"VPMReference\",\"isRootNode\":true,"
						+ "\"operation\":\"duplicate\",\"relations\":[]}],\"options\":[]}");
		assertEquals(200, a.status(), a.body());
		// The data field of the start answer holds the id to poll.
		String id = new JSONObject(a.body()).getString("data");

		TestServer.Answer r = awaitResult(id);
		assertEquals(200, r.status(), r.body());
		JSONObject item = new JSONObject(r.body()).getJSONArray("results").getJSONArray(0).getJSONObject(0);
		assertEquals("A0000000000000000000000000000004", item.getString("sourceid"));
		Store.Obj copy = Store.get().obj(item.getString("physicalid"));
		assertNotNull(copy, r.body());
		// The copy keeps the name of its source.
		assertEquals("Child Product 2", copy.attributes.get("PLMEntity.V_Name"));
	}
}
