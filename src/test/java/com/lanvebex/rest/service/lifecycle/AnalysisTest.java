package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J18-J21: module queries, structure analysis, type hierarchy and post-error analysis on the sample structure. */
class AnalysisTest {

	private static final String ROOT = "A0000000000000000000000000000001";
	private static final String UNKNOWN = "FFFF0000000000000000000000000099";

	private static JSONObject post(String path, String body, int status) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + path, body);
		assertEquals(status, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void moduleQueryFindsNoModuleInAStoreWithoutModules() throws Exception {
		TestServer.reset();
		JSONObject r = post("/mibws/mibquery2", "{\"query_string\":\"prd\"}", 200);
		assertEquals("failure", r.getString("status"));
		assertEquals(0, r.getJSONArray("results").length());
		assertEquals("failure", post("/mibdebugws/listofthings", "{\"objectId\":\"" + ROOT + "\"}", 500).getString("status"));
	}

	@Test
	void structureAnalysisCountsTheExpandedStructure() throws Exception {
		TestServer.reset();
		JSONObject r = post("/dataanalyze/structure", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}]}", 200);
		assertEquals("success", r.getString("status"));
		JSONObject summary = r.getJSONObject("results").getJSONObject("summary");
		assertEquals(4, summary.getInt("nbEntities"));
		assertEquals(3, summary.getInt("nbRelations"));
		assertEquals(2, summary.getInt("max_depth"));
		assertEquals("failure", post("/dataanalyze/structure", "{\"data\":[{\"physicalid\":\"" + UNKNOWN + "\"}]}", 200).getString("status"));
	}

	@Test
	void typeTreeListsTheSubtypesFromTheDictionary() throws Exception {
		TestServer.reset();
		JSONArray tree = post("/hierarchictypestree/gethierarchictypestree", "{\"types\":[\"PLMCoreReference\"]}", 200).getJSONArray("tree_of_childs");
		java.util.Map<String, String> children = new java.util.TreeMap<>();
		for (int i = 0; i < tree.length(); i++)
			children.put(tree.getJSONObject(i).getString("type"), tree.getJSONObject(i).getJSONArray("children").toString());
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
		assertEquals(0, post("/analysis/postErrorAnalysis", "{\"data\":{\"objectphysicalid\":\"" + UNKNOWN + "\",\"completions\":[\"Delete\"]}}", 200)
				.getJSONObject("results").getJSONArray("objects").length());
	}
}
