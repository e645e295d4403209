package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** J23: the CAA reservation service reserves the object through the platform's lock service, and unreserves it. */
class ReservationCAATest {

	static final String ROOT = "A0000000000000000000000000000001";

	/** A POST to the CAA application, with the CSRF token header when csrf is true. */
	static TestServer.Answer caa(String path, String json, boolean csrf) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestServer.base() + TestServer.CAA + path)).header("Content-Type", "application/json");
		if (csrf)
			b.header("ENO_CSRF_TOKEN", "token");
		HttpResponse<String> r = HttpClient.newHttpClient().send(b.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
		return new TestServer.Answer(r.statusCode(), r.body());
	}

	static String data(String id) {
		return "{\"data\":[{\"id\":\"" + id + "\"}]}";
	}

	@Test
	void reserveThenUnreserve() throws Exception {
		TestServer.reset();
		TestServer.Answer a = caa("/reservation/reserve", data(ROOT), true);
		assertEquals(200, a.status(), a.body());
		JSONObject result = new JSONObject(a.body()).getJSONArray("results").getJSONObject(0);
		assertEquals(ROOT, result.getString("id"));
		assertTrue(result.getBoolean("reserved"));
		assertTrue(Store.get().obj(ROOT).reserved);
		assertEquals("Test Everything", Store.get().obj(ROOT).reservedby);

		TestServer.Answer u = caa("/reservation/unreserve", data(ROOT), true);
		assertEquals(200, u.status(), u.body());
		assertEquals(false, Store.get().obj(ROOT).reserved);
	}
}
