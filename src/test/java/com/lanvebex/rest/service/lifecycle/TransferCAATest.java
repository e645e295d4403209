/*
 * Checks the CAA ownership transfer endpoint, called through ReservationCAATest.caa, by both HTTP
 * status and the store afterwards. A full success answers 200 with a "results" object, a mixed
 * outcome answers 207, and a refused request answers 400. Both refusal codes return a bare array
 * of per-object entries. Each test reloads the sample data first, because a transfer changes the
 * object's owner and project in the store.
 */
package com.lanvebex.rest.service.lifecycle;

import static com.lanvebex.rest.service.lifecycle.ReservationCAATest.ROOT;
import static com.lanvebex.rest.service.lifecycle.ReservationCAATest.caa;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The CAA ownership transfer gives the object a new owner through the platform's owner service. */
class TransferCAATest {

	/**
	 * Builds a body for ROOT alone, with extra top-level fields appended. extra must start with a
	 * comma or be empty: transfer("") gives {"data":[{"id":ROOT}]}.
	 */
	static String transfer(String extra) {
		return "{\"data\":[{\"id\":\"" + ROOT + "\"}]" + extra + "}";
	}

	@Test
	void transferGivesTheObjectANewOwner() throws Exception {
		TestServer.reset();
		// The new owner and collabspace come back in the result and are written to the object's
		// owner and project fields.
		TestServer.Answer a = caa("/ownership/transfer", transfer(",\"owner\":\"Jane Reader\",\"collabspace\":\"Other Space\""));
		assertEquals(200, a.status(), a.body());
		JSONObject result = new JSONObject(a.body()).getJSONArray("results").getJSONObject(0);
		assertEquals("Jane Reader", result.getString("owner"));
		assertEquals("Other Space", result.getString("collabspace"));
		assertEquals("Jane Reader", Store.get().obj(ROOT).owner);
		assertEquals("Other Space", Store.get().obj(ROOT).project);
	}

	@Test
	void eachObjectWithoutChangeOwnerAccessIsRefusedOnItsOwn() throws Exception {
		TestServer.reset();
		TestServer.Answer a = caa("/ownership/transfer", "{\"data\":[{\"id\":\"" + ROOT + "\"},{\"id\":\"" + OwnershipRulesTest.OTHER
				+ "\"}],\"collabspace\":\"Default\"}");
		// One object lacks changeowner access: 207, with entries in request order.
		assertEquals(207, a.status(), a.body());
		JSONArray results = new JSONArray(a.body());
		assertEquals("Default", results.getJSONObject(0).getString("collabspace"));
		assertTrue(results.getJSONObject(1).getJSONObject("errorReport").getString("errorMessage").contains("No changeowner access"), a.body());
		// ROOT moved while OTHER kept its project, so one refusal does not stop the other objects.
		assertEquals("Default", Store.get().obj(ROOT).project);
		assertEquals("Other Space", Store.get().obj(OwnershipRulesTest.OTHER).project);
	}

	@Test
	void anUnknownOwnerOrNoArgumentIsRefused() throws Exception {
		TestServer.reset();
		TestServer.Answer unknown = caa("/ownership/transfer", transfer(",\"owner\":\"Nobody\""));
		// An owner the platform does not know is refused with 400, and the message names that
		// owner.
		assertEquals(400, unknown.status(), unknown.body());
		JSONArray results = new JSONArray(unknown.body());
		assertTrue(results.getJSONObject(0).getJSONObject("errorReport").getString("errorMessage").contains("Nobody"));
		TestServer.Answer empty = caa("/ownership/transfer", transfer(""));
		// With neither owner nor collabspace the request is refused as empty.
		assertEquals(400, empty.status(), empty.body());
		assertTrue(empty.body().contains("Empty Transfer Arguments"));
		// After both refusals the owner is still the sample data's owner.
		assertEquals("Test Everything", Store.get().obj(ROOT).owner);
	}
}
