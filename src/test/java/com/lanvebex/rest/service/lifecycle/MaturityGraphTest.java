/*
 * Checks that the state graph of the root product and the state list of a document come from their
 * policies: the current state, the transition count and target, the policy name and a state's
 * system name.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The maturity graph of an object and the states of its policy come from the policy. */
class MaturityGraphTest {

	@Test
	void stateGraphListsThePolicyTransitions() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/maturity/getStateGraph",
				"{\"data\":[{\"physicalid\":\"A0000000000000000000000000000001\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject data = new JSONObject(a.body()).getJSONObject("data");
		// ROOT starts in IN_WORK after reset, and its policy has three transitions, one of which
		// targets FROZEN.
		assertEquals("IN_WORK", data.getJSONArray("objects").getJSONObject(0).getString("current"));
		var transitions = data.getJSONArray("policies").getJSONObject(0).getJSONObject("maturityGraph").getJSONArray("transitions");
		assertEquals(3, transitions.length());
		assertTrue(transitions.toString().contains("\"targetState\":\"FROZEN\""));
		// getStatesAttributes takes "objectids" rather than "data" and answers a single "policies"
		// object; index 1 of its states is the second state.
		a = TestServer.post(TestServer.LIFECYCLE + "/maturity/getStatesAttributes", "{\"objectids\":[\"A0000000000000000000000000000006\"]}");
		JSONObject policy = new JSONObject(a.body()).getJSONObject("policies");
		assertEquals("Document Release", policy.getString("policyName"), a.body());
		assertEquals("Review", policy.getJSONArray("states").getJSONObject(1).getString("stateSysName"));
	}
}
