package com.lanvebex.lifecycle.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.lanvebex.rest.service.lifecycle.TestServer;

import standin.Store;

/** When its route completes, the platform has the route content promoted by the product's implementation the data file names. */
class MaturityRouteContentTest {

	/**
	 * ROUTED is the content of the route ROUTE.
	 */
	private static final String ROUTED = "A0000000000000000000000000000101", ROUTE = "A0000000000000000000000000000102";

	@Test
	void completedRoutePromotesItsContent() throws Exception {
		TestServer.reset();
		// The route itself goes to Complete through the REST promote. Completing it is what moves
		// its content.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/maturity/promote", "{\"data\":[{\"physicalid\":\"" + ROUTE + "\",\"tostate\":\"Complete\"}]}");
		assertEquals("Complete", new JSONObject(a.body()).getJSONArray("results").getJSONObject(0).getString("current"), a.body());
		// the route's base state (state_FROZEN) is where its content goes
		assertEquals("FROZEN", Store.get().obj(ROUTED).current);
	}
}
