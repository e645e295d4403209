/*
 * Posts to the expand endpoints (index, delegated, federated and db) after a reset, and mostly
 * checks the answer as text, looking for expected ids and fields. The tests cover the provider
 * picked by ExpandUUID, the db expand's limit to logical structures, and the error shape for a
 * payload that has no roots.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Expansions of the sample product structure (root A..01 with children A..03, A..04 and representation A..05). */
class ExpandTest {

	private static final String ROOT = "A0000000000000000000000000000001";

	@Test
	void indexExpandGivesTheStructureUnderTheRoot() throws Exception {
		TestServer.reset();
		// Every id in the loop must appear somewhere in results, and that includes the relation id
		// B..01, not just the child objects.
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/expand/index", "{\"roots\":[\"" + ROOT + "\"]}");
		assertEquals(200, a.status(), a.body());
		var results = new JSONObject(a.body()).getJSONArray("results");
		String body = results.toString();
		for (String child : new String[] { "A0000000000000000000000000000003", "A0000000000000000000000000000004", "A0000000000000000000000000000005", "B0000000000000000000000000000001" })
			assertTrue(body.contains(child), child);
		// The path is matched as exact text, so a change of spacing or key order in the serialized
		// results would break this check.
		assertTrue(body.contains("{\"path\":[1,2,3]}"), body);
	}

	@Test
	void delegatedAndFederatedExpandsUseTheRegisteredProviders() throws Exception {
		TestServer.reset();
		// updateExtLo: the providers are loaded again, and stay registered
		TestServer.post(TestServer.LIFECYCLE + "/util/updateExtLo", "{}");
		// The ExpandUUID selects the provider. The first UUID yields relations with "to" fields;
		// an unregistered UUID answers the plain text "no expand impls" instead of JSON.
		String generic = TestServer.post(TestServer.LIFECYCLE + "/expand/delegated",
				"{\"ids\":[\"" + ROOT + "\"],\"ExpandUUID\":\"a895831e-841a-43c5-b78f-09f3812a8cf3\"}").body();
		assertTrue(generic.contains("\"to\"") && generic.contains("A0000000000000000000000000000004"), generic);
		assertEquals("no expand impls", TestServer.post(TestServer.LIFECYCLE + "/expand/delegated",
				"{\"ids\":[\"" + ROOT + "\"],\"ExpandUUID\":\"00000000-0000-0000-0000-000000000001\"}").body());
		// The federated expand takes a command as well as ids, and its answer carries the objects'
		// ds6w:status attribute.
		String federated = TestServer.post(TestServer.LIFECYCLE + "/expand/federated", "{\"command\":\"duplicate\",\"ids\":[\"" + ROOT + "\"]}").body();
		assertTrue(federated.contains("\"name\":\"ds6w:status\",\"value\":\"FROZEN\""), federated);
	}

	@Test
	void dbExpandWalksOnlyLogicalStructuresAndBadPayloadsAreReported() throws Exception {
		TestServer.reset();
		// A..30 is a logical structure and expands to its child. The product root is not one, so
		// the same call on ROOT answers only a status.
		String logical = TestServer.post(TestServer.LIFECYCLE + "/expand/db", "{\"roots\":[\"A0000000000000000000000000000030\"]}").body();
		assertTrue(logical.contains("\"value\":\"B0000000000000000000000000000030\"") && logical.contains("\"value\":\"Logical Child\""), logical);
		assertEquals("not_spported_query", new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/expand/db", "{\"roots\":[\"" + ROOT + "\"]}").body()).getString("status"));
		// A body with select_bo but no roots fails parsing with INPUT_PARSER_ERROR and a non-empty
		// message.
		JSONObject bad = new JSONObject(TestServer.post(TestServer.LIFECYCLE + "/expand/index", "{\"select_bo\":[\"name\"]}").body());
		assertEquals("INPUT_PARSER_ERROR", bad.getString("errorCode"));
		assertFalse(bad.getString("errorMessage").isEmpty());
	}
}
