/*
 * Checks the refusals and edge cases of the delete, access and clean-move endpoints against the
 * sample data. Each test resets the server, posts a request, then reads the store to confirm what
 * was or was not removed or moved. The delete helper sends one id with no options and requires
 * HTTP 200, so refusals are read from the status and report fields.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The rules the delete jobs rest on: refusals leave the store as it was. */
class DeleteRulesTest {

	private static final String CHILD = "A0000000000000000000000000000003";
	private static final String OTHER = "A000000000000000000000000000000E";
	private static final String ROOT = DuplicateRulesTest.ROOT, REP = "A0000000000000000000000000000005";

	private static JSONObject delete(String pid) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure", "{\"data\":[{\"physicalid\":\"" + pid + "\"}],\"options\":[]}");
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void referencedObjectIsRefused() throws Exception {
		TestServer.reset();
		// CHILD is used in the root's structure, so deleting it alone is refused and the error
		// names Root Product.
		JSONObject out = delete(CHILD);
		assertEquals("failure", out.getString("status"));
		assertTrue(out.getJSONArray("report").getJSONObject(0).getString("error").contains("Root Product"), out.toString());
		assertNotNull(Store.get().obj(CHILD));
	}

	@Test
	void childWithItsParentInScopeIsDeleted() throws Exception {
		TestServer.reset();
		// With the parent in the same request, that use no longer blocks the delete.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure",
				"{\"data\":[{\"physicalid\":\"" + CHILD + "\"},{\"physicalid\":\"A0000000000000000000000000000001\"}]}");
		assertEquals("success", new JSONObject(a.body()).getString("status"), a.body());
		assertEquals(null, Store.get().obj(CHILD));
	}

	@Test
	void objectWithoutAccessIsRefused() throws Exception {
		TestServer.reset();
		// an ownership entry for the user's collab space that gives read only gives no delete access
		Store.Ownership read = new Store.Ownership();
		read.organization = "Company Name";
		read.project = "Common Space";
		read.access = "read,show";
		Store.get().obj(OTHER).ownership.add(read);
		TestServer.Answer access = TestServer.post(TestServer.LIFECYCLE + "/Delete/checkDeleteAccess", "{\"data\":[{\"physicalid\":\"" + OTHER + "\"}]}");
		// The access check and the delete agree: both refuse, and the object stays in the store.
		assertTrue(access.body().contains("\"hasDeleteAccess\":false"), access.body());
		assertEquals("failure", delete(OTHER).getString("status"));
		assertNotNull(Store.get().obj(OTHER));
	}

	@Test
	void wholeStructureDeleteOfACopyKeepsTheRepresentationTheOriginalUses() throws Exception {
		TestServer.reset();
		// The root's ends are captured before the copy is made so that they can be compared after
		// the copy is deleted.
		List<String> rootEnds = DuplicateStructureTest.ends(Store.get(), Store.get().obj(ROOT));
		String copy = DuplicateRulesTest.duplicate("{\"data\":[" + DuplicateRulesTest.obj(ROOT, "VPMReference", "duplicate", "") + "],\"options\":[]}")
				.getJSONArray("results").getJSONArray(0).getJSONObject(0).getString("physicalid");
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure",
				"{\"data\":[{\"physicalid\":\"" + copy + "\"}],\"options\":[{\"key\":\"wholeStructure\",\"value\":true}]}");
		assertNull(Store.get().obj(copy), a.body());
		// The answer explains why the representation stays: the original VPMReference prd-00000001
		// A still instantiates it.
		assertTrue(a.body().contains("instantiated by VPMReference prd-00000001 A"), a.body());
		assertNotNull(Store.get().obj(REP));
		assertEquals(rootEnds, DuplicateStructureTest.ends(Store.get(), Store.get().obj(ROOT)));
	}

	@Test
	void unknownIdOrMalformedPayloadAnswers400() throws Exception {
		TestServer.reset();
		// An unknown id is refused as a whole with 400 and a plain-text body, not with a JSON
		// failure report.
		TestServer.Answer unknown = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure", "{\"data\":[{\"physicalid\":\"NO0000000000000000000000000000\"}]}");
		assertEquals(400, unknown.status());
		assertEquals("The input data is not valid.", unknown.body());
		// Truncated JSON also answers 400, with the parser's message as the body.
		TestServer.Answer malformed = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure", "{\"data\":");
		assertEquals(400, malformed.status());
		assertTrue(malformed.body().startsWith("JSONObject: Missing value"), malformed.body());
	}

	@Test
	void versionDeleteRefusesActiveUnknownAndNonBranchIds() throws Exception {
		TestServer.reset();
		// There are three entries, answered in order: a branch id whose object is still active, a
		// branch id of no known object, and a bare id without the cid form.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/Delete", "{\"data\":[{\"objectId\":\"cid:p/branch:" + CHILD
				+ "\"},{\"objectId\":\"cid:p/branch:NOBRANCH\"},{\"objectId\":\"" + CHILD + "\"}]}");
		JSONArray results = new JSONObject(a.body()).getJSONArray("results");
		assertEquals("error_incorrect_state", results.getJSONObject(0).getString("error"), a.body());
		assertEquals("error_no_access", results.getJSONObject(1).getString("error"));
		assertEquals("error_incorrect_object_id", results.getJSONObject(2).getString("error"));
		assertNotNull(Store.get().obj(CHILD));
	}

	@Test
	void cleanMoveRefusesAnUnknownTarget() throws Exception {
		TestServer.reset();
		TestServer.Answer m = TestServer.post(TestServer.LIFECYCLE + "/clean/cleanmove", "{\"data\":[{\"content\":[{\"objectID\":\"" + OTHER
				+ "\",\"targetcs\":\"No Space\",\"targetowner\":\"Nobody\",\"targetorg\":\"Company Name\"}]}]}");
		// Both invalid fields are reported in one string, each sentence ending with a period and a
		// space.
		assertEquals("Invalid Collab Space. Invalid Owner. ", new JSONObject(m.body()).getJSONArray("report").getJSONObject(0).getString("error"), m.body());
		assertEquals("Other Space", Store.get().obj(OTHER).project);
	}

	@Test
	void cleanMoveReportsAnObjectItCannotMove() throws Exception {
		TestServer.reset();
		String unknown = "FFFF0000000000000000000000000099";
		TestServer.Answer m = TestServer.post(TestServer.LIFECYCLE + "/clean/cleanmove", "{\"data\":[{\"content\":[{\"objectID\":\"" + unknown
				+ "\",\"targetcs\":\"Common Space\",\"targetowner\":\"Test Everything\",\"targetorg\":\"Company Name\"}]}]}");
		JSONArray report = new JSONObject(m.body()).getJSONArray("report");
		assertEquals(1, report.length(), m.body());
		// The report echoes the id under the lower-case key objectid.
		assertEquals(unknown, report.getJSONObject(0).getString("objectid"));
	}
}
