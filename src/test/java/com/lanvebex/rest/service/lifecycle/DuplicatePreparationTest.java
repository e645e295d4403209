package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The calls that prepare a duplicate answer from the objects' types, providers and attributes. */
class DuplicatePreparationTest {

	static final String ROOT = "A0000000000000000000000000000001", DOC = "A0000000000000000000000000000006",
			DRAWING = "A0000000000000000000000000000007";

	static JSONObject post(String path, String body) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/duplicate/" + path, body);
		assertEquals(200, a.status(), a.body());
		// Some calls answer a bare JSON array, which is wrapped under "list" so every answer
		// parses as a JSONObject.
		return new JSONObject(a.body().startsWith("[") ? "{\"list\":" + a.body() + "}" : a.body());
	}

	@Test
	void preparationAnswersFromTheData() throws Exception {
		TestServer.reset();
		// options: the product has an extensibility provider, the document goes to its legacy implementation
		JSONObject options = post("options", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"},{\"physicalid\":\"" + DOC + "\"}],\"command\":\"duplicate\"}");
		assertEquals(ROOT, options.getJSONArray("hasExtProviders").getJSONObject(0).getString("physicalid"));
		JSONObject legacy = options.getJSONArray("results").getJSONObject(0);
		// The document has no extensibility provider, so it goes to the business-object
		// implementation.
		assertTrue(legacy.getString("implementation").endsWith("LifecycleServices_Duplicate_BusinessObject"), legacy.toString());
		assertEquals("Document", legacy.getJSONArray("objects").getJSONObject(0).getString("type"));

		// capabilities: the VPMReference provider with its expand provider
		JSONObject caps = post("capabilites", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}],\"command\":\"duplicate\"}");
		JSONObject provider = caps.getJSONArray("providers").getJSONObject(0);
		assertTrue(provider.getString("providerClass").endsWith("OperationProvider.Implementation.VPMReference"));
		assertEquals("a895831e-841a-43c5-b78f-09f3812a8cf3", provider.getString("expandID"));
		assertEquals(ROOT, provider.getJSONArray("objectIds").getString(0));

		// info: the requested attributes
		JSONArray attrs = post("info", "{\"ids\":[\"" + ROOT + "\"],\"attributes\":[\"PLMEntity.V_Name\"]}").getJSONArray("list")
				.getJSONObject(0).getJSONArray("attributes");
		assertTrue(attrs.toString().contains("{\"name\":\"PLMEntity.V_Name\",\"value\":\"Root Product\"}"), attrs.toString());

		// business logic of reusable objects and of clones: the sample has no rule that reuses or initializes an object
		JSONObject reusable = post("reusable_objects", "{\"operationDetail\":\"None\",\"data\":[{\"rootid\":\"" + ROOT + "\",\"objectId\":\"A0000000000000000000000000000003\"}]}");
		assertEquals("[]", reusable.getJSONArray("results").toString());
		JSONObject init = post("initialize_objects", "{\"operationDetail\":\"None\",\"idCloningString\":\"#1\",\"data\":[{\"physicalid\":\"" + ROOT + "\"}]}");
		assertEquals("[]", init.getJSONArray("results").toString());

		// related objects, by the id that capabilites hands out: the drawing linked to the product, none for a product without
		String related = "{\"ids\":[\"%s\"],\"RelatedObjectsUUID\":\"" + caps.getJSONArray("secondaryProviders").getJSONObject(0).getString("relatedObjectsID") + "\",\"expand\":%b}";
		assertTrue(post("relatedobjects", String.format(related, ROOT, false)).getString("data").contains(DRAWING));
		// With expand true, the answer is an expand JSON in which a path reaches the drawing.
		assertTrue(post("relatedobjects", String.format(related, ROOT, true)).getString("expandJSON").contains(DRAWING + "\"}]},{\"path\":[1]}"));
		// Object ...04 has no linked drawing, so its data holds no physicalid at all.
		assertFalse(post("relatedobjects", String.format(related, "A0000000000000000000000000000004", false)).getString("data").contains("physicalid"));
		// A related-objects id that capabilites did not hand out answers errorcode 43 instead of
		// data.
		assertEquals(43, post("relatedobjects", "{\"ids\":[\"" + ROOT + "\"],\"RelatedObjectsUUID\":\"00000000-0000-0000-0000-000000000001\"}").getInt("errorcode"));
	}

	/** The related objects of several ids are gathered from each id; an id no longer in the store has no reusable object. */
	@Test
	void relatedObjectsOfEveryIdAndNoReusableForAnUnknownId() throws Exception {
		TestServer.reset();
		String uuid = post("capabilites", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}],\"command\":\"duplicate\"}").getJSONArray("secondaryProviders")
				.getJSONObject(0).getString("relatedObjectsID");
		// Object ...04 has no related objects, yet the root's drawing still appears: the answer
		// gathers the objects of every id.
		assertTrue(post("relatedobjects", "{\"ids\":[\"A0000000000000000000000000000004\",\"" + ROOT + "\"],\"RelatedObjectsUUID\":\"" + uuid
				+ "\",\"expand\":false}").getString("data").contains(DRAWING));
		// An id not in the store answers an empty list, not an error.
		assertEquals("[]", post("reusable_objects", "{\"operationDetail\":\"None\",\"data\":[{\"objectId\":\"A0000000000000000000000000000099\"}]}")
				.getJSONArray("results").toString());
	}
}
