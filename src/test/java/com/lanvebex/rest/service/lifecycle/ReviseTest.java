/*
 * Exercises the lifecycle revise endpoints over HTTP through TestServer, then checks both the JSON
 * answer and the objects left in the store. Each test first reloads the sample data, so revisions
 * made by one test never reach another. The revise helper insists on HTTP 200, so a refused
 * revision shows up only as status "failure" with a "report" array in the body. Within a test, the
 * order of reset and store edits decides what the next call sees.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** Revise (NewMajorRevision / NewRevisionFrom through the _NLR implementations) and the rules it rests on. */
class ReviseTest {

	/**
	 * Physical ids of sample objects. The tests rely on CHILD1_A not being the last revision of
	 * its family and on CHILD1_B being a later revision of that family.
	 */
	static final String ROOT = "A0000000000000000000000000000001", CHILD1_A = "A0000000000000000000000000000002",
			CHILD1_B = "A0000000000000000000000000000003", CHILD2 = "A0000000000000000000000000000004";

	/**
	 * Posts to LIFECYCLE/revise/<path>, with optional header name/value pairs, and fails the test
	 * on any status but 200, using the body as the message.
	 */
	static JSONObject revise(String path, String body, String... headers) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/revise/" + path, body, headers);
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	/**
	 * Minimal request body: one data entry that carries only the physicalid.
	 */
	static String data(String pid) {
		return "{\"data\":[{\"physicalid\":\"" + pid + "\"}]}";
	}

	@Test
	void majorRevisionCreatesTheNextRevision() throws Exception {
		TestServer.reset();
		// The options call names the implementation class that will handle the revise.
		assertEquals("com.lanvebex.lifecycle.implementations.LifecycleServices_NewMajorRevision_NLR",
				revise("options", data(ROOT)).getJSONArray("results").getJSONObject(0).getString("implementation"));
		// The title given in the request becomes the PLMEntity.V_Name attribute of the new
		// revision.
		JSONObject r = revise("major", "{\"data\":[{\"physicalid\":\"" + ROOT + "\",\"title\":\"Root B\"}]}");
		assertEquals("success", r.getString("status"), r.toString());
		JSONObject res = r.getJSONArray("results").getJSONObject(0);
		assertEquals("B", res.getString("revision"));
		// The new revision keeps ROOT's name and version id, starts IN_WORK, and records ROOT as
		// the object it derives from.
		Store.Obj b = Store.get().obj(res.getString("physicalid"));
		assertEquals("prd-00000001", b.name);
		assertEquals("IN_WORK", b.current);
		assertEquals("Root B", b.attributes.get("PLMEntity.V_Name"));
		assertEquals(ROOT, b.attributes.get("PLMReference.V_DerivedFrom"));
		assertEquals(Store.get().obj(ROOT).versionid, b.versionid);
		// Three relationships start at the new revision object.
		assertEquals(3, Store.get().relsFrom(b).size());
	}

	@Test
	void revisionOfANonLastRevisionFollowsTheLastUnlessRefusedByExpression() throws Exception {
		TestServer.reset();
		// Revising the non-last CHILD1_A yields C, the revision after the family's latest, not B.
		// The new object still records CHILD1_A as its source.
		JSONObject res = revise("major", data(CHILD1_A)).getJSONArray("results").getJSONObject(0);
		assertEquals("C", res.getString("revision"));
		assertEquals(CHILD1_A, res.getString("derivedfromphysicalid"));
		// Resetting here drops the C made just above. Without it, the later assertNull would fail
		// for a reason unrelated to the expression.
		TestServer.reset();
		// Setting this expression to "false" in the store makes the availability check report
		// false and the major revise refuse the non-last revision.
		Store.get().expressions.put("EnableNewRevisionAuthoringCommands", "false");
		assertEquals(false, revise("prepare_revise_checkavailability", data(CHILD1_A)).getBoolean("NewRevisionFromOldRevisionAllowed"));
		JSONObject r = revise("major", data(CHILD1_A));
		assertEquals("failure", r.getString("status"));
		assertTrue(r.getJSONArray("report").toString().contains("not the last version"), r.toString());
		assertNull(Store.get().find("VPMReference", "prd-00000002", "C"));
	}

	@Test
	void refusedRevisions() throws Exception {
		TestServer.reset();
		// Asking for revision "A" through modifiedAttributes clashes with an existing revision and
		// is refused.
		JSONObject r = revise("major", "{\"data\":[{\"physicalid\":\"" + CHILD2 + "\",\"modifiedAttributes\":{\"revision\":\"A\"}}]}");
		assertTrue(r.getJSONArray("report").toString().contains("already exists"), r.toString());
		Store.get().setState(Store.get().obj(CHILD2), "OBSOLETE", "promote", "Test Everything");
		r = revise("major", data(CHILD2));
		assertTrue(r.getJSONArray("report").toString().contains("cannot be revised in state OBSOLETE"), r.toString());
		// The revision count stays at one, so the refused request stored nothing.
		assertEquals(1, Store.get().revisions(Store.get().obj(CHILD2)).size());
		// the other user's product: no revise access
		r = revise("major", data("A000000000000000000000000000000E"));
		assertTrue(r.getJSONArray("report").toString().contains("No revise access"), r.toString());
		assertEquals(1, Store.get().revisions(Store.get().obj("A000000000000000000000000000000E")).size());
		r = revise("major", data("FFFF0000000000000000000000000001"));
		// An unknown id is reported with errorcode 1.
		assertEquals(1, r.getJSONArray("report").getJSONObject(0).getInt("errorcode"));
		// Posted without the helper. A body without a data array answers with the JSON library's
		// own message in "error".
		assertEquals("JSONObject[data] is not a JSONArray.", new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/revise/major", "{}").body()).getString("error"));
	}

	@Test
	void revisionFromNeedsTheCommandRole() throws Exception {
		TestServer.reset();
		String body = "{\"data\":[{\"physicalid\":\"" + CHILD1_A + "\",\"treeData\":[{\"operation\":\"revise\",\"physicalid\":\""
				+ CHILD1_B + "\",\"physicalid_dup\":\"" + CHILD1_A + "\"}]}]}";
		// Under this security context header the "from" revise fails and creates no C. The same
		// body with default headers succeeds below.
		JSONObject r = revise("from", body, "SecurityContext", "ctx::VPLMAdmin.Company Name.Default");
		assertEquals("failure", r.getString("status"));
		assertNull(Store.get().find("VPMReference", "prd-00000002", "C"));
		JSONObject res = revise("from", body).getJSONArray("results").getJSONObject(0);
		assertEquals("C", res.getString("revision"));
		// treeData names CHILD1_B as the object to revise, so the new C derives from CHILD1_B even
		// though the top-level id is CHILD1_A.
		assertEquals(CHILD1_B, Store.get().obj(res.getString("physicalid")).attributes.get("PLMReference.V_DerivedFrom"));
	}
}
