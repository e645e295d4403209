/*
 * Checks the product endpoints that read an object's attributes from the store and filter a stack
 * of ids down to those that exist. Each test resets the server, posts JSON to a lifecycle path and
 * reads fields from the answer. One test also changes a store expression directly and resets again
 * afterwards.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** The attributes of an object read from the store, and the id stack filters. */
class AttributesTest {

	private static final String CHILD = "A0000000000000000000000000000003";

	@Test
	void productAttributesOfARevision() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/product/attributes", "{\"data\":[{\"physicalid\":\"" + CHILD + "\"}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject o = new JSONObject(a.body());
		assertEquals("Child Product 1", o.getString("name"));
		assertEquals("Child Product 1 B", o.getString("displayName"));
		assertEquals("VPLM_SMB_Definition", o.getString("policy"));
		// Revision data comes back as a nested revisions object, and the major order is the string
		// "1", not a number.
		assertEquals("1", o.getJSONObject("revisions").getString("majororder"));
	}

	@Test
	void unknownIdIsAServerError() throws Exception {
		TestServer.reset();
		// Only the body is compared here: it is the name of the exception class raised for the
		// missing id.
		assertEquals("java.util.NoSuchElementException", TestServer.post(TestServer.LIFECYCLE + "/product/attributes", "{\"data\":[{\"physicalid\":\"FFFF0000000000000000000000000099\"}]}").body());
	}

	@Test
	void stacksKeepOnlyExistingObjects() throws Exception {
		TestServer.reset();
		// Stack order matters: the unknown id comes first, then CHILD, then the root, and only the
		// name attribute is requested.
		String stack = "{\"stack\":[\"FFFF0000000000000000000000000099\",\"" + CHILD + "\",\"A0000000000000000000000000000001\"],\"attributes\":[\"name\"]}";
		JSONArray first = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/product/getFirtsValidObjFromStack", stack).body()).getJSONArray("results");
		assertEquals(1, first.length());
		// The unknown id is skipped, so the first existing object is CHILD, whose name is
		// prd-00000002.
		assertEquals("prd-00000002", first.getJSONObject(0).getString("name"));
		JSONArray all = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/product/getAllValidObjFromStack", stack).body()).getJSONArray("results");
		// This returns every valid object, CHILD and the root, with the unknown id dropped.
		assertEquals(2, all.length());
		JSONArray none = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/product/getFirtsValidObjFromStack",
				"{\"stack\":[\"FFFF0000000000000000000000000099\"],\"attributes\":[\"name\"]}").body()).getJSONArray("results");
		assertEquals(0, none.length());
	}

	@Test
	void attributeListTranslatesTheStateAndNamesTheType() throws Exception {
		TestServer.reset();
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/product/attributeList",
				"{\"data\":[{\"physicalid\":\"A0000000000000000000000000000004\"}],\"attributes\":[\"name\",\"current\",\"type\"]}");
		JSONObject r = new JSONObject(a.body()).getJSONArray("results").getJSONObject(0);
		assertEquals("Frozen", r.getJSONObject("options").getString("ds6w:status"));
		assertEquals("Physical Product", r.getJSONObject("options").getString("ds6w:type"));
	}

	@Test
	void enforceFolderSettingFollowsItsExpression() throws Exception {
		TestServer.reset();
		assertEquals("false", new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/product/getEnforceFolderSetting", "{}").body()).getString("result"));
		// Writing the expression straight into the store turns the answer from false to true.
		Store.get().expressions.put("EnforceFolderObjectLink", "true");
		assertEquals("true", new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/product/getEnforceFolderSetting", "{}").body()).getString("result"));
		TestServer.reset();
	}
}
