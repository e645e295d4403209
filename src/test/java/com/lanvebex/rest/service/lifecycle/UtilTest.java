/*
 * Checks the util services: expressions read and set, access checks, collab-space states,
 * security-context filtering and translation of states and types. The json helper requires HTTP
 * 200, so refusals are read from "status" and "error" in the body. Each test reloads the sample
 * data first. The test that sets an expression reloads again at its end, so the stored value goes
 * no further.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The utility services (expressions, access, collab spaces, translation keys). */
class UtilTest {

	/**
	 * Base path shared by every util call in these tests.
	 */
	private static final String UTIL = TestServer.LIFECYCLE + "/util";

	/**
	 * Fails the test unless the status is 200, then parses the body as a JSON object.
	 */
	private static JSONObject json(TestServer.Answer a) {
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void anAdminSetsAnAllowedExpressionThatIsThenRead() throws Exception {
		TestServer.reset();
		// An expression that was never set reads back as an empty string, not an error.
		assertEquals("", json(TestServer.get(UTIL + "/getExpression?expression=EnforceFolderObjectLink")).getString("result"));
		assertEquals("success", json(TestServer.post(UTIL + "/setExpression", "{\"expression\":\"EnforceFolderObjectLink\",\"value\":\"true\"}")).getString("status"));
		// This read also returns the user the request ran as.
		JSONObject read = json(TestServer.get(UTIL + "/getExpressionAndUser?expression=EnforceFolderObjectLink"));
		assertEquals("true", read.getString("result"));
		assertEquals("Test Everything", read.getString("user"));
		TestServer.reset();
	}

	@Test
	void setExpressionRefusesUnlistedExpressionsAndMissingNames() throws Exception {
		TestServer.reset();
		// An expression outside the allowed list is refused and, as the next read shows, never
		// stored.
		JSONObject unlisted = json(TestServer.post(UTIL + "/setExpression", "{\"expression\":\"SomethingElse\",\"value\":\"true\"}"));
		assertEquals("failure", unlisted.getString("status"));
		assertEquals("The expression could not be set.", unlisted.getString("error"));
		assertEquals("", json(TestServer.get(UTIL + "/getExpression?expression=SomethingElse")).getString("result"));
		// A request without an expression name is rejected as invalid input.
		assertEquals("The input data is not valid.", json(TestServer.post(UTIL + "/setExpression", "{\"value\":\"true\"}")).getString("error"));
	}

	@Test
	void accessAndCollabSpaceStatesComeFromTheStore() throws Exception {
		TestServer.reset();
		// modify access on an existing object is "true"; an unknown id gives "false" rather than
		// an error.
		assertEquals("true", json(TestServer.get(UTIL + "/getCEAccess?physicalid=A0000000000000000000000000000001&type=modify")).getString("result"));
		assertEquals("false", json(TestServer.get(UTIL + "/getCEAccess?physicalid=FFFF0000000000000000000000000099")).getString("result"));
		// One state per collab space, in request order. An unknown space is flagged with IsError
		// instead of being dropped.
		JSONArray states = json(TestServer.post(UTIL + "/getCSState", "{\"CollabSpaces\":[\"Common Space\",\"Other Space\",\"Nowhere\"]}")).getJSONArray("data");
		assertEquals(false, states.getJSONObject(0).getBoolean("IsPrivate"));
		assertEquals(true, states.getJSONObject(1).getBoolean("IsPrivate"));
		assertEquals(true, states.getJSONObject(2).getBoolean("IsError"));
		String scs = "\"SecurityContexts\":[\"ctx::VPLMProjectLeader.Company Name.Common Space\",\"ctx::VPLMViewer.Company Name.Other Space\"]";
		// With extraInfo, each context comes back with isFiltered and isPrivate. Without it, only
		// the contexts that pass remain, as plain strings. For "promote", neither context passes.
		JSONArray info = json(TestServer.post(UTIL + "/filterValidSCs", "{" + scs + ",\"Command\":\"duplicate\",\"extraInfo\":true}")).getJSONArray("data");
		assertEquals(false, info.getJSONObject(0).getBoolean("isFiltered"));
		assertEquals(true, info.getJSONObject(1).getBoolean("isFiltered"));
		assertEquals(true, info.getJSONObject(1).getBoolean("isPrivate"));
		assertEquals("[\"ctx::VPLMProjectLeader.Company Name.Common Space\"]", json(TestServer.post(UTIL + "/filterValidSCs", "{" + scs + ",\"Command\":\"duplicate\"}")).getJSONArray("data").toString());
		assertEquals(0, json(TestServer.post(UTIL + "/filterValidSCs", "{" + scs + ",\"Command\":\"promote\"}")).getJSONArray("data").length());
	}

	@Test
	void i18nTranslatesStatesAndTypes() throws Exception {
		TestServer.reset();
		// States can be looked up by policy, by physicalid or by type. Example: IN_WORK under the
		// policy becomes "In Work", while "Review" and "Obsolete" come back unchanged.
		JSONObject t = json(TestServer.post(UTIL + "/i18n",
				"{\"states\":[{\"policy\":\"VPLM_SMB_Definition\",\"state\":\"IN_WORK\"},{\"physicalid\":\"A0000000000000000000000000000006\",\"state\":\"Review\"},"
				+ "{\"type\":\"Document\",\"state\":\"Obsolete\"}],\"types\":[\"VPMReference\"],\"policies\":[\"VPLM_SMB_Definition\"]}"));
		assertEquals("[\"In Work\",\"Review\",\"Obsolete\"]", t.getJSONArray("states").toString());
		assertEquals("Physical Product", t.getJSONArray("types").getString(0));
	}
}
