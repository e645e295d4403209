package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The sharing CAA service is behind the CSV licence, which the platform refuses: both calls answer 401. */
class SharingCAATest {

	@Test
	void sharingIsRefusedWithoutTheCsvLicence() throws Exception {
		TestServer.reset();
		// Both paths must give the same 401 refusal; the loop stops at the first that does not.
		for (String path : new String[] { "/sharing/getSharing", "/sharing/setSharing" }) {
			TestServer.Answer a = ReservationCAATest.caa(path, ReservationCAATest.data(ReservationCAATest.ROOT));
			assertEquals(401, a.status(), a.body());
			assertTrue(a.body().contains("CSV license is required"), a.body());
		}
	}
}
