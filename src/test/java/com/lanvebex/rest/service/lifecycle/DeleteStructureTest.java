package com.lanvebex.rest.service.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Store;

/**
 * A whole-structure delete removes the root, its children, its representation and its drawing (completed by the plug-in) from the store.
 * It runs on the sample with other ids, which the product's hashed maps hand in another order: the representation before the root.
 */
class DeleteStructureTest {

	@Test
	void wholeStructureDeleteRemovesTheStructure() throws Exception {
		Path data = Files.createTempFile("sample", ".json");
		// Every quoted id starting "A000 becomes "E000. The ids then differ, and the hashed maps
		// hand the objects in another order.
		Files.writeString(data, Files.readString(Path.of("stubs/data/sample.json")).replace("\"A000", "\"E000"));
		// setProperty returns the previous value, which the finally block restores. reset reloads
		// the store from the file now named.
		String sample = System.setProperty(Store.DATA_PROPERTY, data.toString());
		try {
			TestServer.reset();
			deleteStructure();
		} finally {
			// Restores the sample and reloads it so later tests see the original ids.
			System.setProperty(Store.DATA_PROPERTY, sample);
			TestServer.reset();
		}
	}

	private static void deleteStructure() throws Exception {
		String root = "{\"data\":[{\"physicalid\":\"E0000000000000000000000000000001\"}]}";
		TestServer.Answer options = TestServer.post(TestServer.LIFECYCLE + "/Delete/options", root);
		assertTrue(options.body().contains("\"key\":\"wholeStructure\""), options.body());
		assertTrue(TestServer.post(TestServer.LIFECYCLE + "/Delete/checkDeleteAccess", root).body().contains("\"hasDeleteAccess\":true"));

		TestServer.Answer a = TestServer.post(TestServer.LIFECYCLE + "/Delete/structure",
				"{\"data\":[{\"physicalid\":\"E0000000000000000000000000000001\"}],\"options\":[{\"key\":\"wholeStructure\",\"value\":true}]}");
		assertEquals(200, a.status(), a.body());
		JSONObject out = new JSONObject(a.body());
		assertEquals("success", out.getString("status"), a.body());
		assertTrue(out.getJSONArray("report").isEmpty(), a.body());
		// Five removed objects: the root, its children, its representation and its drawing, that
		// is the ids ending 1, 3, 4, 5 and 7.
		assertEquals(5, out.getJSONArray("results").length());
		for (String pid : new String[] { "1", "3", "4", "5", "7" })
			assertNull(Store.get().obj("E000000000000000000000000000000" + pid), pid);
		assertNotNull(Store.get().obj("E0000000000000000000000000000002")); // an older revision, not in the structure
	}
}
