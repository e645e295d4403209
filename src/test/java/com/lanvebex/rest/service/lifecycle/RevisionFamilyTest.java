/*
 * Checks the revision-family queries: GET family and versionFamilyData for one physicalid, and
 * POST families for a list of ids. The helper requires HTTP 200, so an unknown id is signalled
 * inside the body, not by the status. One test revises an object first, to show that families are
 * read from the store's current revisions.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The revision family of an object, from the revisions of the store. */
class RevisionFamilyTest {

	/**
	 * GETs LIFECYCLE/revision/<query> and parses the answer, failing on any status but 200.
	 */
	static JSONObject get(String query) throws Exception {
		TestServer.Answer a = TestServer.get(TestServer.LIFECYCLE + "/revision/" + query);
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void familyListsTheRevisions() throws Exception {
		TestServer.reset();
		// Querying from CHILD1_B still returns the whole family of two: CHILD1_A at index 0 and
		// the B revision at index 1.
		JSONArray data = get("family?physicalid=" + ReviseTest.CHILD1_B).getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals(ReviseTest.CHILD1_A, data.getJSONObject(0).getString("id"));
		assertEquals("B", data.getJSONObject(1).getString("revision"));
		assertEquals("2026-12-01T09:00:00Z", data.getJSONObject(0).getString("originated"));
		assertEquals(2, get("versionFamilyData?physicalid=" + ReviseTest.CHILD1_A).getJSONArray("data").length());
	}

	@Test
	void familiesReportUnknownIdsAndFollowRevisions() throws Exception {
		TestServer.reset();
		String doc = "A0000000000000000000000000000006";
		// Revising first gives this document a B revision, which the families answer must then
		// include at index 1.
		ReviseTest.revise("major", ReviseTest.data(doc));
		// A known and an unknown id together: the overall status is "failure" and the unknown id
		// goes to "report", yet results still hold the known id's family.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/revision/families", "{\"data\":[\"" + doc + "\",\"FFFF0000000000000000000000000001\"]}");
		JSONObject r = new JSONObject(a.body());
		assertEquals("failure", r.getString("status"), a.body());
		assertEquals("FFFF0000000000000000000000000001", r.getJSONArray("report").getJSONObject(0).getString("physicalid"));
		JSONArray data = r.getJSONArray("results").getJSONObject(0).getJSONArray("data");
		assertEquals("B", data.getJSONObject(1).getString("revision"));
		// A single unknown id gives status "Error" with HTTP 200.
		assertEquals("Error", get("family?physicalid=FFFF0000000000000000000000000001").getString("status"));
	}
}
