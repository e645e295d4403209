/*
 * Reads the history links of an object version through a GET and checks how many nodes come back
 * and the type of the connection between two versions. link maps node ids to their nId numbers and
 * compares them with the ends of the first connection.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The history links (revisions, derivations) between the versions of an object. */
class HistoryTest {

	/**
	 * The query always asks for depth 2 and all link types.
	 */
	static JSONObject links(String pid) throws Exception {
		TestServer.Answer a = TestServer.get(TestServer.LIFECYCLE + "/history/links?physicalid=" + pid + "&depth=2&type=all");
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	/** The link between two node ids, as "source>target:type". */
	static String link(JSONObject r, String from, String to) {
		// -1 stays when an id is not among the nodes, so a missing node yields "false" in its half
		// of the result instead of an exception.
		int f = -1, t = -1;
		JSONArray nodes = r.getJSONArray("nodes");
		for (int i = 0; i < nodes.length(); i++) {
			if (nodes.getJSONObject(i).getString("id").equals(from)) f = nodes.getJSONObject(i).getInt("nId");
			if (nodes.getJSONObject(i).getString("id").equals(to)) t = nodes.getJSONObject(i).getInt("nId");
		}
		JSONObject c = r.getJSONArray("connections").getJSONObject(0);
		// Only the first connection is read. With from at nId 0, to at nId 1 and a connection 0 to
		// 1 typed revision, the result is "true>true:revision".
		return (c.getInt("src") == f) + ">" + (c.getInt("trg") == t) + ":" + c.getString("typ");
	}

	@Test
	void revisionLinkBetweenTheVersions() throws Exception {
		TestServer.reset();
		JSONObject r = links(ReviseTest.CHILD1_B);
		assertEquals(2, r.getJSONArray("nodes").length());
		assertEquals("true>true:revision", link(r, ReviseTest.CHILD1_A, ReviseTest.CHILD1_B));
	}

	@Test
	void unknownIdFails() throws Exception {
		// There is no reset here, because only an unknown id is queried; the answer is a 500 whose
		// body says "does not exist".
		TestServer.Answer a = TestServer.get(TestServer.LIFECYCLE + "/history/links?physicalid=FFFF0000000000000000000000000001");
		assertEquals(500, a.status());
		assertTrue(a.body().contains("does not exist"), a.body());
	}
}
