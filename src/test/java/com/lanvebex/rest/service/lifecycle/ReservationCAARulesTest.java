package com.lanvebex.rest.service.lifecycle;

import static com.lanvebex.rest.service.lifecycle.ReservationCAATest.ROOT;
import static com.lanvebex.rest.service.lifecycle.ReservationCAATest.caa;
import static com.lanvebex.rest.service.lifecycle.ReservationCAATest.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** Rules the CAA services rest on: CSRF token, payload validation, exposed types, reservation by another user. */
class ReservationCAARulesTest {

	@Test
	void aRequestWithoutCsrfTokenIsForbidden() throws Exception {
		TestServer.reset();
		TestServer.Answer a = caa("/reservation/reserve", data(ROOT), false);
		assertEquals(403, a.status(), a.body());
		assertFalse(Store.get().obj(ROOT).reserved);
	}

	@Test
	void unknownIdsAndUnexpectedKeysAreRefused() throws Exception {
		TestServer.reset();
		TestServer.Answer unknown = caa("/reservation/reserve", data("A00000000000000000000000000000FF"), true);
		assertEquals(404, unknown.status(), unknown.body());
		assertTrue(unknown.body().contains("LCERROR404000"));
		TestServer.Answer malformed = caa("/reservation/reserve", "{\"data\":[{\"id\":\"" + ROOT + "\"}],\"extra\":1}", true);
		assertEquals(400, malformed.status(), malformed.body());
		assertTrue(malformed.body().contains("LCERROR400001"));
	}

	@Test
	void aTypeWithoutPublicResourceIsNotExposed() throws Exception {
		TestServer.reset();
		// a Document has no public resource URI in its type chain
		TestServer.Answer a = caa("/reservation/reserve", data("A0000000000000000000000000000006"), true);
		assertEquals(400, a.status(), a.body());
		assertTrue(a.body().contains("LCERROR400008"));
	}

	@Test
	void anObjectReservedByAnotherUserOrWithoutAccessIsNotReserved() throws Exception {
		TestServer.reset();
		Store.get().obj(ROOT).reserved = true;
		Store.get().obj(ROOT).reservedby = "Jane Reader";
		TestServer.Answer a = caa("/reservation/reserve", data(ROOT), true);
		assertEquals(200, a.status(), a.body());
		assertEquals(0, new JSONObject(a.body()).getJSONArray("results").length());
		assertEquals("Jane Reader", Store.get().obj(ROOT).reservedby);
		// the other user's product, in a collab space of his: no reserve access
		TestServer.Answer other = caa("/reservation/reserve", data(OwnershipRulesTest.OTHER), true);
		assertEquals(0, new JSONObject(other.body()).getJSONArray("results").length(), other.body());
		assertFalse(Store.get().obj(OwnershipRulesTest.OTHER).reserved);
	}
}
