package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The CAA reservation service reserves the object through the platform's lock service, and unreserves it. */
class ReservationCAATest {

	/**
	 * Shared with SharingCAATest and TransferCAATest, which import it, so changing it changes the
	 * object those tests act on.
	 */
	static final String ROOT = "A0000000000000000000000000000001";

	/** A POST to the CAA application, with the CSRF token header. */
	static TestServer.Answer caa(String path, String json) throws Exception {
		// The CAA services are called with the CSRF token header taken from MaturityJobsTest.
		return TestServer.post(TestServer.CAA + path, json, MaturityJobsTest.CSRF);
	}

	static String data(String id) {
		return "{\"data\":[{\"id\":\"" + id + "\"}]}";
	}

	@Test
	void reserveThenUnreserve() throws Exception {
		// The store is shared by all tests, and reserving changes it, so each test starts from the
		// reloaded data.
		TestServer.reset();
		TestServer.Answer a = caa("/reservation/reserve", data(ROOT));
		assertEquals(200, a.status(), a.body());
		JSONObject result = new JSONObject(a.body()).getJSONArray("results").getJSONObject(0);
		assertEquals(ROOT, result.getString("id"));
		assertTrue(result.getBoolean("reserved"));
		assertTrue(Store.get().obj(ROOT).reserved);
		// "Test Everything" is the user these requests run as; UtilTest reads the same user back.
		assertEquals("Test Everything", Store.get().obj(ROOT).reservedby);

		TestServer.Answer u = caa("/reservation/unreserve", data(ROOT));
		assertEquals(200, u.status(), u.body());
		assertEquals(false, Store.get().obj(ROOT).reserved);
	}
}
