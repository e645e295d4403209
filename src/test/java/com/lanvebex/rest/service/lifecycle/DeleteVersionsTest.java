/*
 * Deletes a version branch through Delete/Delete, naming it in the cid:.../branch:<physical id>
 * form, then checks that the object is gone from the store.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The physical delete of a deactivated version branch removes the version through the versioning engine. */
class DeleteVersionsTest {

	@Test
	void deactivatedBranchIsDeleted() throws Exception {
		TestServer.reset();
		// The id after branch: is the physical id of the version to remove.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/Delete",
				"{\"data\":[{\"objectId\":\"cid:prd-00000002/branch:A0000000000000000000000000000002\"}]}");
		assertEquals(200, a.status(), a.body());
		assertEquals("success", new JSONObject(a.body()).getJSONArray("results").getJSONObject(0).getString("status"), a.body());
		assertNull(Store.get().obj("A0000000000000000000000000000002"));
	}
}
