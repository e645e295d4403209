/*
 * Checks the refusals of promote and demote: from the last or first state, without an approved
 * signature, behind an incomplete route, and on a type whose implementation has no demote. It also
 * checks unknown ids, bad payloads and the CAA getNextStates error statuses. change posts one
 * object and requires HTTP 200, and assertRefused requires status "failure", no results and the
 * message in the report, so every refusal here lives in the body.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The rules behind the maturity jobs: signatures, last and first states, routes, unknown ids, bad payloads, exposure. */
class MaturityRulesTest {

	private static JSONObject change(String command, String pid, String toState) throws Exception {
		// A null toState leaves the tostate key out entirely, which the first-state demote relies
		// on.
		String to = toState == null ? "" : ",\"tostate\":\"" + toState + "\"";
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/maturity/" + command, "{\"data\":[{\"physicalid\":\"" + pid + "\"" + to + "}]}");
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	private static void assertRefused(JSONObject out, String message) {
		assertEquals("failure", out.getString("status"), out.toString());
		// The empty results array shows that no object was changed alongside the refusal.
		assertEquals(0, out.getJSONArray("results").length());
		assertTrue(out.getJSONArray("report").toString().contains(message), out.toString());
	}

	@Test
	void promoteFromTheLastStateIsRefused() throws Exception {
		TestServer.reset();
		String released = "A0000000000000000000000000000002";
		// The first promote moves A..02 to OBSOLETE, its last state. The second is then refused
		// whatever tostate it names, and the state stays OBSOLETE.
		assertEquals("success", change("promote", released, "OBSOLETE").getString("status"));
		assertRefused(change("promote", released, "RELEASED"), "is in its last state 'OBSOLETE'");
		assertEquals("OBSOLETE", Store.get().obj(released).current);
	}

	@Test
	void promoteToAStateNoSignatureLeadsToIsRefused() throws Exception {
		TestServer.reset();
		// A..04 starts in FROZEN; the promote is refused because no signature of FROZEN is
		// approved, and the state is kept.
		assertRefused(change("promote", "A0000000000000000000000000000004", "IN_WORK"), "no signature of state 'FROZEN' is approved");
		assertEquals("FROZEN", Store.get().obj("A0000000000000000000000000000004").current);
	}

	@Test
	void incompleteRouteBlocksThePromote() throws Exception {
		TestServer.reset();
		// The route check blocks the promote, so ROUTED stays in IN_WORK.
		assertRefused(change("promote", MaturityJobsTest.ROUTED, "FROZEN"), "a route of this state is not complete");
		assertEquals("IN_WORK", Store.get().obj(MaturityJobsTest.ROUTED).current);
	}

	@Test
	void demoteFromTheFirstStateAndOfReferencesIsRefused() throws Exception {
		TestServer.reset();
		// Without a tostate, a demote of A..06, which is in its first state Preliminary, is
		// refused.
		assertRefused(change("demote", "A0000000000000000000000000000006", null), "is in its first state 'Preliminary'");
		// the PLMReference implementation has no demote
		assertRefused(change("demote", "A0000000000000000000000000000003", "IN_WORK"), "no implementation");
	}

	@Test
	void unknownIdAndMalformedPayload() throws Exception {
		TestServer.reset();
		// An unknown id in a promote gives a report containing errorcode 1. The state call nests
		// the same code under status.code.
		assertRefused(change("promote", "A0000000000000000000000000009999", "FROZEN"), "\"errorcode\":1");
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/maturity/state", "{\"data\":[{\"physicalid\":\"A0000000000000000000000000009999\"}]}");
		assertEquals(1, new JSONObject(a.body()).getJSONObject("status").getInt("code"), a.body());
		a = TestServer.post(TestServer.LIFECYCLE + "/maturity/promote", "not json");
		// A body that is not JSON comes back with the JSON parser's message under "error".
		assertTrue(new JSONObject(a.body()).getString("error").startsWith("JSONObject: A JSONObject text must begin with '{'"), a.body());
	}

	@Test
	void caaServicesRefuseBadInput() throws Exception {
		TestServer.reset();
		String path = TestServer.CAA + "/maturity/getNextStates";
		// a Document's type has no public resource URI: not exposed to CAA
		TestServer.Answer a = TestServer.post(path, "{\"data\":[{\"id\":\"A0000000000000000000000000000006\"}]}", MaturityJobsTest.CSRF);
		// The four CAA refusals: 400 with LCERROR400008 for an unexposed type, 404 for an unknown
		// id, 400 with LCERROR400001 for the key physicalid instead of id, and 403 without the
		// CSRF header.
		assertEquals(400, a.status(), a.body());
		assertTrue(a.body().contains("LCERROR400008"), a.body());
		a = TestServer.post(path, "{\"data\":[{\"id\":\"A0000000000000000000000000009999\"}]}", MaturityJobsTest.CSRF);
		assertEquals(404, a.status(), a.body());
		a = TestServer.post(path, "{\"data\":[{\"physicalid\":\"" + MaturityJobsTest.ROOT + "\"}]}", MaturityJobsTest.CSRF);
		assertEquals(400, a.status(), a.body());
		assertTrue(a.body().contains("LCERROR400001"), a.body());
		a = TestServer.post(path, "{\"data\":[{\"id\":\"" + MaturityJobsTest.ROOT + "\"}]}");
		assertEquals(403, a.status(), a.body());
	}
}
