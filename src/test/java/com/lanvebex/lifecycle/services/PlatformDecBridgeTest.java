/*
 * Calls the bridge's static lifecycle entry point with an operation name, a data object holding
 * one physicalid, and a Context, then checks the returned status and the object's state in Store.
 */
package com.lanvebex.lifecycle.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.matrixone.json.JSONObject;

import standin.Store;

/** The MCAD bridge hands lifecycle operations to the product's ENODECLifecycleImpl, which runs them through the MCAD API. */
class PlatformDecBridgeTest {

	static JSONObject data(String pid) throws Exception {
		return new JSONObject("{\"data\":[{\"physicalid\":\"" + pid + "\"}]}");
	}

	@Test
	void promoteThroughTheBridgeMovesTheObject() throws Exception {
		Store.reload();
		JSONObject out = ServerAPI_DEC.callDECLifecycleOperationItf("promote", data("A0000000000000000000000000000001"), new matrix.db.Context());
		assertEquals("success", out.getString("status"), out.toString());
		assertEquals("FROZEN", Store.get().obj("A0000000000000000000000000000001").current);
	}

	@Test
	void unknownObjectsAndOperations() throws Exception {
		Store.reload();
		matrix.db.Context ctx = new matrix.db.Context();
		// A00000000000000000000000000000FF is absent from the reloaded Store, so the answer
		// reports that it does not exist.
		JSONObject unknown = ServerAPI_DEC.callDECLifecycleOperationItf("demote", data("A00000000000000000000000000000FF"), ctx);
		assertTrue(unknown.toString().contains("does not exist"), unknown.toString());
		// An unknown operation name surfaces as NoSuchMethodException from the call rather than as
		// an error entry in the answer.
		assertThrows(NoSuchMethodException.class, () -> ServerAPI_DEC.callDECLifecycleOperationItf("impact", data("A0000000000000000000000000000001"), ctx));
	}
}
