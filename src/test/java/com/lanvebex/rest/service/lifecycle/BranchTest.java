/*
 * Drives the new-branch endpoints: the preparation calls that check selection, availability,
 * attributes and the attribute mask, and execute_newbranch itself. After each call the store is
 * inspected to see the new version. Every call goes through the call helper, which adds the
 * /newbranch/ prefix and requires HTTP 200, so refusals are read from the status and report fields
 * of the body. The ids and the request builder come from ReviseTest.
 */
package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/** New branch (preparation steps and execution through LifecycleServices_NewBranch_NLR). */
class BranchTest {

	static final String ROOT = ReviseTest.ROOT, CHILD2 = ReviseTest.CHILD2, REP = "A0000000000000000000000000000005";

	static JSONObject call(String path, String body) throws Exception {
		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/newbranch/" + path, body);
		assertEquals(200, a.status(), a.body());
		return new JSONObject(a.body());
	}

	@Test
	void studyBranchCreatesANewVersionWithItsTitle() throws Exception {
		TestServer.reset();
		// The request gives an explicit STUDY intent with a title, and the title becomes the new
		// version's V_Name.
		JSONObject r = call("execute_newbranch", "{\"intent\":\"STUDY\",\"data\":[{\"physicalid\":\"" + CHILD2 + "\",\"title\":\"Study 1\"}]}");
		assertEquals("success", r.getString("status"), r.toString());
		JSONObject res = r.getJSONArray("results").getJSONObject(0);
		assertEquals(CHILD2, res.getString("derivedfromphysicalid"));
		Store.Obj n = Store.get().obj(res.getString("physicalid"));
		assertEquals("Study 1", n.attributes.get("PLMEntity.V_Name"));
		assertEquals("IN_WORK", n.current);
		// There are now two revisions: the one branched from and the new one.
		assertEquals(2, Store.get().revisions(n).size());
		// the new version is the last one, the one it was made from no longer
		assertEquals("TRUE", n.attributes.get("PLMReference.V_isLastVersion"));
		assertEquals("FALSE", Store.get().obj(CHILD2).attributes.get("PLMReference.V_isLastVersion"));
	}

	@Test
	void branchWithoutIntentTakesTheOneTheStateAllows() throws Exception {
		TestServer.reset();
		// FROZEN names no intents: study, fix and derivative leave the choice open
		JSONObject r = call("execute_newbranch", ReviseTest.data(CHILD2));
		assertEquals("failure", r.getString("status"));
		assertTrue(r.getJSONArray("report").toString().contains("invalid intent"), r.toString());
		// The refusal leaves the store as it was, and CHILD2 still has a single revision.
		assertEquals(1, Store.get().revisions(Store.get().obj(CHILD2)).size());
		// IN_WORK allows evolution and study only: a study, named by the label asked for
		r = call("execute_newbranch", "{\"data\":[{\"physicalid\":\"" + ROOT + "\",\"modifiedAttributes\":{\"name\":\"ROOT-S1\"}}]}");
		assertEquals("success", r.getString("status"), r.toString());
		Store.Obj n = Store.get().obj(r.getJSONArray("results").getJSONObject(0).getString("physicalid"));
		// The new object's ancestors map records ROOT with the letter S, and the requested name
		// goes to PLM_ExternalID rather than V_Name.
		assertEquals("S", n.ancestors.get(ROOT));
		assertEquals("ROOT-S1", n.attributes.get("PLMEntity.PLM_ExternalID"));
	}

	@Test
	void preparationStepsAnswerForEachObject() throws Exception {
		TestServer.reset();
		String in = ReviseTest.data(ROOT);
		assertEquals(ROOT, call("prepare_newbranch_completesel", in).getJSONArray("results").getJSONObject(0).getString("physicalid"));
		// This is set before the availability check so that NewRevisionFromOldRevisionAllowed
		// comes back false.
		Store.get().expressions.put("EnableNewRevisionAuthoringCommands", "false");
		JSONObject avail = call("prepare_newbranch_checkavailability", in);
		assertEquals(ROOT, avail.getJSONArray("results").getJSONObject(0).getString("physicalid"));
		assertEquals(false, avail.getBoolean("NewRevisionFromOldRevisionAllowed"));
		// Attributes are returned under the same keys they were requested by, including the
		// attribute[...] form.
		JSONObject attrs = call("prepare_attributeslist", "{\"data\":[{\"physicalid\":\"" + ROOT + "\"}],\"attributes\":[\"revision\",\"attribute[PLMEntity.V_Name]\",\"imageUrl\"]}")
				.getJSONArray("results").getJSONObject(0);
		assertEquals("A", attrs.getString("revision"));
		assertEquals("Root Product", attrs.getString("attribute[PLMEntity.V_Name]"));
		// The icon URL is built on the test server's base address.
		assertEquals(TestServer.base() + "/snresources/images/icons/small/I_VPMNavProduct.png", attrs.getString("imageUrl"));
		String mask = call("prepare_newbranch_maskattributes", in).getJSONArray("results").getJSONObject(0).getJSONArray("attributes_mask").toString();
		assertTrue(mask.contains("\"value\":\"Root Product\""), mask);
	}

	@Test
	void onceInstantiableObjectIsRefusedInSelection() throws Exception {
		TestServer.reset();
		// Marking the representation as once-instantiable is enough to make the selection step
		// refuse it and name it in the report.
		Store.get().obj(REP).attributes.put("PLMCoreRepReference.V_isOnceInstantiable", "TRUE");
		JSONObject r = call("prepare_newbranch_completesel", ReviseTest.data(REP));
		assertEquals("failure", r.getString("status"));
		assertEquals(REP, r.getJSONArray("report").getJSONObject(0).getJSONArray("objects").getJSONObject(0).getString("objectId"));
	}
}
