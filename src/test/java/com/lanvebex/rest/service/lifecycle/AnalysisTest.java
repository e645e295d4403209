/*
 * Exercises the lifecycle analysis endpoints over HTTP through TestServer: module search and
 * module listing, structure statistics, the type tree and the post-error report. Each test resets
 * the server first and sends its JSON through the post helper, which also checks the status code.
 * Where results come back as a list, they are copied into a TreeMap so that their toString can be
 * compared as one fixed string.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Module queries, structure analysis, type hierarchy and post-error analysis on the sample structure. */
class AnalysisTest {

	private static final String ROOT = "A0000000000000000000000000000001";
	private static final String UNKNOWN = "FFFF0000000000000000000000000099";
	/** module Mod1, branch main: content ids of its root and part (sample.json "modules") */
	private static final String MAIN = "C0000000000000000000000000000040";
	private static final String MOD_ROOT = "D0000000000000000000000000000040";
	private static final String MOD_PART = "D0000000000000000000000000000041";

	/**
	 * Fails with the answer body as its message if the status differs, then parses the body as a
	 * JSON object, so the 500 and 400 answers checked here must carry JSON bodies too.
	 */
	private static JSONObject post(String path, String body, int status) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + path, body);
		assertEquals(status, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void moduleQueryAndListOfThingsAnswerFromTheModuleContents() throws Exception {
		TestServer.reset();
		JSONObject r = post("/mibws/mibquery2", "{\"query_string\":\"Module\"}", 200);
		assertEquals("success", r.getString("status"));
		// A TreeMap sorts by object id, so the comparison string below does not depend on the
		// order in which the service returns results.
		java.util.Map<String, String> found = new java.util.TreeMap<>();
		for (Object x : r.getJSONArray("results"))
			found.put(((JSONObject) x).getString("objectId"), ((JSONObject) x).getString("objectType") + " " + ((JSONObject) x).getString("displayName"));
		assertEquals("{cid:" + MOD_ROOT + "/" + MAIN + "=VPMReference Module Root, cid:" + MOD_PART + "/" + MAIN + "=VPMReference Module Part}", found.toString());

		r = post("/mibdebugws/listofthings", "{\"objectId\":\"A0000000000000000000000000000041\"}", 200);
		// The selected iteration is the branch content id, a slash and the iteration number:
		// MAIN/2, the later of main's two iterations.
		assertEquals("Mod1 main " + MAIN + "/2", r.getString("selected_module") + " " + r.getString("selected_branch") + " " + r.getString("selected_branchiter"));
		assertEquals("[\"1\",\"2\"]", r.getJSONArray("branches").getJSONObject(0).getJSONArray("iterations").toString());
		java.util.Map<String, String> things = new java.util.TreeMap<>();
		for (Object x : r.getJSONArray("list_of_things")) {
			JSONObject t = (JSONObject) x;
			// Each value packs the content id with three flags: whether the thing is in main/1,
			// whether it is in main/2, and whether it carries a selected_physicalid.
			things.put(t.getString("Title"), t.getString("contentid") + " " + t.has("main/1") + " " + t.has("main/2") + " " + t.has("selected_physicalid"));
		}
		// Read against those flags: Module Root is in both iterations, Module Part and Module
		// Part.1 are only in iteration 2, and only Module Part has a selected physical id.
		assertEquals("{Module Part=" + MOD_PART + " false true true, Module Part.1=D0000000000000000000000000000042 false true false, Module Root="
				+ MOD_ROOT + " true true false}", things.toString());
	}

	@Test
	void moduleQueriesOnlySeeModuleContents() throws Exception {
		TestServer.reset();
		// a 32-character key is a content id: only that content is found
		JSONArray results = post("/mibws/mibquery2", "{\"query_string\":\"" + MOD_PART + "\"}", 200).getJSONArray("results");
		assertEquals(1, results.length());
		assertEquals("cid:" + MOD_PART + "/" + MAIN, results.getJSONObject(0).getString("objectId"));
		// "Child Product 1" is no module content: the module query finds nothing, and the object has no module/branch to list
		assertEquals("failure", post("/mibws/mibquery2", "{\"query_string\":\"Child\"}", 500).getString("status"));
		assertEquals("failure", post("/mibdebugws/listofthings", "{\"objectId\":\"" + ROOT + "\"}", 500).getString("status"));
	}

	@Test
	void structureAnalysisCountsTheExpandedStructure() throws Exception {
		TestServer.reset();
		JSONObject r = post("/dataanalyze/structure", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}]}", 200);
		assertEquals("success", r.getString("status"));
		JSONObject summary = r.getJSONObject("results").getJSONObject("summary");
		// The four entities are three PLMReference plus one PLMRepReference, and the three
		// relations are two PLMInstance plus one PLMRepInstance, as the next assert spells out.
		assertEquals(4, summary.getInt("nbEntities"));
		assertEquals(3, summary.getInt("nbRelations"));
		assertEquals(2, summary.getInt("max_depth"));
		assertEquals("3 1 2 1", summary.getInt("nbPLMReference") + " " + summary.getInt("nbPLMRepReference") + " " + summary.getInt("nbPLMInstance") + " "
				+ summary.getInt("nbPLMRepInstance"));
		// An id that is not found still answers 200, and the failure shows only in the status
		// field; the module queries answer 500 instead.
		assertEquals("failure", post("/dataanalyze/structure", "{\"data\":[{\"physicalid\":\"" + UNKNOWN + "\"}]}", 200).getString("status"));
	}

	@Test
	void typeTreeListsTheSubtypesFromTheDictionary() throws Exception {
		TestServer.reset();
		JSONArray tree = post("/hierarchictypestree/gethierarchictypestree", "{\"types\":[\"PLMCoreReference\"]}", 200).getJSONArray("tree_of_childs");
		java.util.Map<String, String> children = new java.util.TreeMap<>();
		for (int i = 0; i < tree.length(); i++)
			children.put(tree.getJSONObject(i).getString("type"), tree.getJSONObject(i).getJSONArray("children").toString());
		// Each type maps to its direct children, so the leaves VPMReference and
		// RFLVPMLogicalReference appear with empty lists.
		assertEquals("{PLMCoreReference=[\"PLMReference\",\"RFLVPMLogicalReference\"], PLMReference=[\"VPMReference\"], RFLVPMLogicalReference=[], VPMReference=[]}", children.toString());
		assertEquals("Types aren't defined in the input", post("/hierarchictypestree/gethierarchictypestree", "{}", 400).getString("error"));
	}

	@Test
	void postErrorAnalysisReportsTheObjectAndItsInstances() throws Exception {
		TestServer.reset();
		JSONObject results = post("/analysis/postErrorAnalysis", "{\"data\":{\"objectphysicalid\":\"" + ROOT + "\",\"completions\":[\"Delete\"]}}", 200).getJSONObject("results");
		JSONObject o = results.getJSONArray("objects").getJSONObject(0);
		assertEquals("IN_WORK", o.getString("objectcurrent"));
		assertEquals(3, o.getJSONArray("instances").length());
		assertEquals(1, results.getJSONObject("server").getInt("numtotalorgs"));
		assertEquals(6, results.getJSONObject("server").getInt("numusercredentials")); // 3 security contexts, 3 roles
		// An id not in the store gives an empty objects list rather than an error status.
		assertEquals(0, post("/analysis/postErrorAnalysis", "{\"data\":{\"objectphysicalid\":\"" + UNKNOWN + "\",\"completions\":[\"Delete\"]}}", 200)
				.getJSONObject("results").getJSONArray("objects").length());
		// An empty completions list is refused with 400, and only the status is checked.
		post("/analysis/postErrorAnalysis", "{\"data\":{\"objectphysicalid\":\"" + ROOT + "\",\"completions\":[]}}", 400);
	}
}
