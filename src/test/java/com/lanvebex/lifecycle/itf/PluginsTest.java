package com.lanvebex.lifecycle.itf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.lifecycle.performance.LifecyclePerfAndInfo;
import com.matrixone.json.JSONObject;

import standin.Store;

/** J26: the lifecycle plug-ins are found through ServiceLoader and each runs its Preprocess: a product's delete takes its drawing along. */
class PluginsTest {

	@Test
	void everyPluginPreprocessesTheCompletion() throws Exception {
		Store.reload();
		String root = "A0000000000000000000000000000001", drawing = "A0000000000000000000000000000007";
		matrix.db.Context ctx = new matrix.db.Context();
		LifecycleExtensionServices services = LifecycleExtensionServices.getInstance();
		CompletionObject completion = new CompletionObject();
		completion.setCompletionTable(services.packInitialCompletionTable(new ArrayList<>(List.of(root)), null, true, completion));
		LifecyclePerfAndInfo perf = new LifecyclePerfAndInfo();
		JSONObject result = services.callPreprocessing(ctx, "Delete", false, completion, perf);
		assertEquals("success", result.getString("result"), result.toString());
		// ENOLifecycleCompletionExpandAll adds the drawing linked to the product; the sample has nothing the others add or refuse
		assertEquals(List.of(drawing), services.unpackAddedObjectsCompletionTable(completion.getCompletionTable(), completion));
		assertEquals(List.of(root), completion.getCompletionTable().get(drawing).getObjectSource());
		assertEquals(List.of(), services.unpackNotValidCompletionTable(completion.getCompletionTable(), completion));
		List<String> called = new ArrayList<>(perf.createOutputJson().keySet());
		called.removeIf(s -> !s.startsWith("Completion: ") || s.equals("Completion: Init"));
		assertTrue(called.containsAll(List.of("Completion: ItemEcVcModelPlugin", "Completion: CATFsxModelServerPlugin",
				"Completion: ENOValidationServerPlugin", "Completion: PLMPIMModelServerPlugin", "Completion: ENOLifecycleCompletionExpandAll")), called.toString());
	}
}
