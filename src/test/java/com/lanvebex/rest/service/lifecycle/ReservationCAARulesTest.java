/*
 * Checks the refusals of the CAA reserve call: an unexpected top-level key, an object already
 * reserved by another user, and an object without reserve access. It uses ReservationCAATest's caa
 * helper, which adds the CSRF header, and its data helper for the payload.
 */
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

/** Rules the reservation CAA service rests on: payload validation, reservation by another user, access. */
class ReservationCAARulesTest {

	@Test
	void unexpectedKeysAreRefused() throws Exception {
		TestServer.reset();
		// The top-level key "extra" is not expected, so the call answers 400 with LCERROR400001.
		TestServer.Answer malformed = caa("/reservation/reserve", "{\"data\":[{\"id\":\"" + ROOT + "\"}],\"extra\":1}");
		assertEquals(400, malformed.status(), malformed.body());
		assertTrue(malformed.body().contains("LCERROR400001"));
	}

	@Test
	void anObjectReservedByAnotherUserOrWithoutAccessIsNotReserved() throws Exception {
		TestServer.reset();
		// The reservation is set directly in the Store after reset. The reserve then answers 200
		// with empty results, and reservedby keeps the holder's name.
		Store.get().obj(ROOT).reserved = true;
		Store.get().obj(ROOT).reservedby = "Jane Reader";
		TestServer.Answer a = caa("/reservation/reserve", data(ROOT));
		assertEquals(200, a.status(), a.body());
		assertEquals(0, new JSONObject(a.body()).getJSONArray("results").length());
		assertEquals("Jane Reader", Store.get().obj(ROOT).reservedby);
		// the other user's product, in a collab space of his: no reserve access
		TestServer.Answer other = caa("/reservation/reserve", data(OwnershipRulesTest.OTHER));
		// Without reserve access, OTHER gives empty results and stays unreserved.
		assertEquals(0, new JSONObject(other.body()).getJSONArray("results").length(), other.body());
		assertFalse(Store.get().obj(OwnershipRulesTest.OTHER).reserved);
	}
}
