package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** Maturity changes and route checks through the two applications. */
class MaturityJobsTest {

	static final String ROOT = "A0000000000000000000000000000001";
	static final String ROUTED = "A0000000000000000000000000000101";
	static final String DRAWING = "A0000000000000000000000000000007";
	/**
	 * Header name and value the CAA services require; without them a CAA call answers 403, as
	 * MaturityRulesTest shows.
	 */
	static final String[] CSRF = { "ENO_CSRF_TOKEN", "token" };

	/** A promote moves the object to the state its signature leads to (read back by a second call); a demote moves it back. */
	@Test
	void promoteAndDemoteMoveObjectsAlongTheirPolicy() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/maturity/promote",
				"{\"data\":[{\"physicalid\":\"" + ROOT + "\",\"tostate\":\"FROZEN\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject out = new JSONObject(a.body());
		assertEquals("success", out.getString("status"), a.body());
		// The promote answer already reports the new state; the state call then reads it back on
		// its own.
		assertEquals("FROZEN", out.getJSONArray("results").getJSONObject(0).getString("current"));
		TestServer.Answer state = TestServer.post(TestServer.LIFECYCLE + "/maturity/state", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}]}");
		JSONObject frozen = new JSONObject(state.body()).getJSONArray("data").getJSONObject(0);
		assertEquals("FROZEN", frozen.getString("current"));
		// the signatures of the policy in the data: ToRelease rejected, ToObsolete ignored
		var transitions = frozen.getJSONObject("maturityGraph").getJSONArray("transitions");
		assertEquals(true, transitions.getJSONObject(0).getJSONArray("signatures").getJSONObject(0).getBoolean("rejected"), transitions.toString());
		assertEquals(true, transitions.getJSONObject(1).getJSONArray("signatures").getJSONObject(0).getBoolean("ignored"), transitions.toString());
		// The drawing follows its own policy, where Preliminary is the state it is demoted to.
		a = TestServer.post(TestServer.LIFECYCLE + "/maturity/demote", "{\"data\":[{\"physicalid\":\"" + DRAWING + "\",\"tostate\":\"Preliminary\"}]}");
		assertEquals("success", new JSONObject(a.body()).getString("status"), a.body());
		// Checked in the store, since the demote answer is only read for its status.
		assertEquals("Preliminary", Store.get().obj(DRAWING).current);
	}

	/** The object's route for the state behind the transition is not complete. */
	@Test
	void incompleteRouteIsFoundForTheTransition() throws Exception {
		TestServer.reset();
		// physicalids is one comma-separated string, not an array.
		String body = "{\"physicalids\":\"" + ROOT + "," + ROUTED + "\",\"targetTransition\":\"ToFreeze\"}";
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/routes/hasIncompleteRoutes", body);
		assertEquals(200, a.status(), a.body());
		// The flag comes back as the string "true", not a boolean.
		assertEquals("true", new JSONObject(a.body()).getString("hasIncompleteRoutes"));
		// Completing route object A..102 in the store is enough to flip the answer on the next
		// call.
		Store.get().obj("A0000000000000000000000000000102").current = "Complete";
		a = TestServer.post(TestServer.LIFECYCLE + "/routes/hasIncompleteRoutes", body);
		assertEquals("false", new JSONObject(a.body()).getString("hasIncompleteRoutes"));
	}

	/** The CAA change of state takes the next state of the policy; the next states follow the new state. */
	@Test
	void caaChangeStateThenNextStates() throws Exception {
		TestServer.reset();
		// No target state is sent; the CAA service takes the policy's next state, here IN_WORK to
		// FROZEN.
		TestServer.Answer a = TestServer.post(TestServer.CAA + "/maturity/changeState", "{\"data\":[{\"id\":\"" + ROOT + "\"}]}", CSRF);
		assertEquals(200, a.status(), a.body());
		assertEquals("FROZEN", new JSONObject(a.body()).getJSONArray("results").getJSONObject(0).getString("maturityState"));
		a = TestServer.post(TestServer.CAA + "/maturity/getNextStates", "{\"data\":[{\"id\":\"" + ROOT + "\"}]}", CSRF);
		assertEquals(200, a.status(), a.body());
		JSONObject object = new JSONObject(a.body()).getJSONArray("data").getJSONObject(0);
		assertEquals("FROZEN", object.getString("maturityState"));
		// From FROZEN the only next state is RELEASED.
		assertEquals("[\"RELEASED\"]", object.getJSONArray("nextStates").toString());
	}
}
