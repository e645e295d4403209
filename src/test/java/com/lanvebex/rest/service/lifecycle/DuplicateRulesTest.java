/*
 * Drives the duplicate endpoints of the lifecycle application through TestServer and checks each
 * outcome twice, in the JSON answer and in the Store the server works on. Every test calls
 * TestServer.reset() first, so the sample data is back and one test's changes never reach the
 * next. obj and rel build the payload strings, and duplicate posts them and insists on HTTP 200,
 * so a refusal shows only as status "failure" and a report entry in the body. Copied structures
 * are compared through DuplicateStructureTest.ends, which reduces an object to the sorted list of
 * its outgoing relations.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The rules a duplicate rests on: relation operations, limit, validators, bad input, and the extensibility switch. */
class DuplicateRulesTest {

	/**
	 * ROOT is the sample root product; CAD is posted with type "MCAD Model", which the MCAD
	 * validator refuses in every test that uses it.
	 */
	static final String ROOT = "A0000000000000000000000000000001", CAD = "A0000000000000000000000000000201";
	/**
	 * The exact refusal text, expected in three places: the synchronous report, the asynchronous
	 * result's error and the capabilities validation failures.
	 */
	static final String MCAD_REFUSED = "This CAD object cannot be duplicated with this command.";

	/**
	 * isRootNode is derived from the id, true only when pid equals ROOT, so obj(CAD, ...) posts a
	 * non-root node. relations is pasted in unchanged, so it must be rel strings already joined by
	 * commas, or "" for an empty array.
	 */
	static String obj(String pid, String type, String operation, String relations) {
		return "{\"physicalid\":\"" + pid + "\",\"type\":\"" + type + "\",\"isRootNode\":" + pid.equals(ROOT) + ",\"operation\":\"" + operation
				+ "\",\"relations\":[" + relations + "]}";
	}

	static String rel(String pid, String type, String operation) {
		return "{\"physicalid\":\"" + pid + "\",\"type\":\"" + type + "\",\"operation\":\"" + operation + "\"}";
	}

	/**
	 * The 200 check comes before parsing, with the body as the assertion message, so a server
	 * error fails here with its text shown.
	 */
	static JSONObject duplicate(String body) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/duplicate/structure", body);
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void advancedDuplicateFollowsEachRelationOperation() throws Exception {
		TestServer.reset();
		// Each of the three relations carries a different operation (duplicate, reuse, exclude),
		// and A..03 is sent as a node of its own to be duplicated; the advanced option asks for
		// the per-relation operations to be followed.
		JSONObject res = duplicate("{\"data\":[" + obj(ROOT, "VPMReference", "duplicate",
				rel("B0000000000000000000000000000001", "VPMInstance", "duplicate") + "," + rel("B0000000000000000000000000000002", "VPMInstance", "reuse")
						+ "," + rel("B0000000000000000000000000000003", "VPMRepInstance", "exclude"))
				+ "," + obj("A0000000000000000000000000000003", "VPMReference", "duplicate", "")
				+ "],\"options\":[{\"key\":\"advanced\",\"value\":\"true\",\"usingAdvancedDuplicate\":true}]}");
		assertEquals("success", res.getString("status"), res.toString());
		// results is an array of arrays; the first inner array holds one item per created copy,
		// each with its sourceid and its new physicalid.
		JSONArray items = res.getJSONArray("results").getJSONArray(0);
		String rootCopy = null, childCopy = null;
		// The item whose sourceid is ROOT is the root copy and must carry isRoot; any other item
		// is taken as the child copy, the last one winning if there were several.
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			if (it.getString("sourceid").equals(ROOT)) {
				rootCopy = it.getString("physicalid");
				assertTrue(it.getBoolean("isRoot"));
			} else childCopy = it.getString("physicalid");
		}
		Store s = Store.get();
		// the duplicated child is the copy's, the reused child the original, the excluded representation is left out
		assertEquals(Set.of("VPMInstance>" + childCopy + ">{PLMInstance.V_Name=Child Product 1.1}",
				"VPMInstance>A0000000000000000000000000000004>{PLMInstance.V_Name=Child Product 2.1}"), Set.copyOf(DuplicateStructureTest.ends(s, s.obj(rootCopy))));
	}

	@Test
	void refusedOrFailedDuplicatesCreateNothing() throws Exception {
		TestServer.reset();
		// The count is taken before any call because the final assertion needs it unchanged: no
		// refused or failed request may leave a partial copy behind.
		int before = Store.get().objects().size();
		// the whole structure (4 objects) is over the limit
		JSONObject limited = duplicate("{\"limit\":2,\"data\":[" + obj(ROOT, "VPMReference", "duplicate", "")
				+ "],\"options\":[{\"key\":\"wholeStructure\",\"value\":\"true\"}]}");
		assertEquals("failure", limited.getString("status"));
		// The limit error is the first report entry, with the code LCERROR500003.
		assertEquals("LCERROR500003", limited.getJSONArray("report").getJSONObject(0).getString("error"));
		// the MCAD validator (execution) refuses
		JSONObject cad = duplicate("{\"data\":[" + obj(CAD, "MCAD Model", "duplicate", "") + "],\"options\":[]}");
		assertEquals("failure", cad.getString("status"));
		assertEquals(MCAD_REFUSED, cad.getJSONArray("report").getJSONObject(0).getString("error"));
		// unknown object, malformed payload
		assertEquals("failure", duplicate("{\"data\":[" + obj("A00000000000000000000000000000FF", "VPMReference", "duplicate", "") + "],\"options\":[]}").getString("status"));
		assertEquals("failure", duplicate("not json").getString("status"));
		assertEquals(before, Store.get().objects().size());
	}

	@Test
	void asynchronousFailureIsReportedByProgress() throws Exception {
		TestServer.reset();
		// /duplicate/start answers at once with a job id under "data"; the refusal appears only in
		// the result fetched by DuplicateProgressTest.awaitResult, as a 500 carrying the same
		// message.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/duplicate/start", "{\"data\":[" + obj(CAD, "MCAD Model", "duplicate", "") + "],\"options\":[]}");
		TestServer.Answer r = DuplicateProgressTest.awaitResult(new JSONObject(a.body()).getString("data"));
		assertEquals(500, r.status(), r.body());
		assertEquals(MCAD_REFUSED, new JSONObject(r.body()).getString("error"));
	}

	@Test
	void capabilitiesNeedAKnownCommandAndValidateInput() throws Exception {
		TestServer.reset();
		// "copy" is not a known command, and it is answered with errorcode 201 inside the body.
		TestServer.Answer bad = TestServer.post(TestServer.LIFECYCLE + "/duplicate/capabilites", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}],\"command\":\"copy\"}");
		assertEquals(201, new JSONObject(bad.body()).getInt("errorcode"), bad.body());
		// validateInput true makes the capabilities call run the validators, so CAD comes back in
		// validationFailures with the MCAD message and its pid.
		TestServer.Answer cad = TestServer.post(TestServer.LIFECYCLE + "/duplicate/capabilites",
				"{\"data\":[{\"physicalid\":\"" + CAD + "\"}],\"command\":\"duplicate\",\"validateInput\":true}");
		JSONObject failure = new JSONObject(cad.body()).getJSONArray("validationFailures").getJSONObject(0);
		assertEquals(MCAD_REFUSED, failure.getString("errorMessage"));
		assertEquals(CAD, failure.getJSONArray("objects").getJSONObject(0).getString("pid"));
	}

	@Test
	void withExtensibilityDisabledTheLegacyImplementationsAnswer() throws Exception {
		TestServer.reset();
		// The expression is set after reset, so only this test runs with extensibility off.
		Store.get().expressions.put("LCExtensibilityEnabled", "false");
		String ids = "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}],\"command\":\"duplicate\"}";
		TestServer.Answer caps = TestServer.post(TestServer.LIFECYCLE + "/duplicate/capabilites", ids);
		assertEquals(200, new JSONObject(caps.body()).getInt("errorcode"), caps.body());
		JSONObject options = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/duplicate/options", ids).body());
		// With extensibility off there are no extension providers, and the default VPMReference
		// implementation is named. The duplicate still succeeds, and the copy's outgoing relations
		// equal the source's.
		assertEquals(0, options.getJSONArray("hasExtProviders").length());
		assertTrue(options.getJSONArray("results").getJSONObject(0).getString("implementation").endsWith("LifecycleServices_Duplicate_VPMReference_default"));
		JSONObject res = duplicate("{\"data\":[" + obj(ROOT, "VPMReference", "duplicate", "") + "],\"options\":[]}");
		assertEquals("success", res.getString("status"), res.toString());
		Store s = Store.get();
		Store.Obj copy = s.obj(res.getJSONArray("results").getJSONArray(0).getJSONObject(0).getString("physicalid"));
		assertEquals(DuplicateStructureTest.ends(s, s.obj(ROOT)), DuplicateStructureTest.ends(s, copy));
	}
}
