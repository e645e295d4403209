package com.lanvebex.lifecycle.itf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.matrixone.json.JSONObject;

import standin.Store;

/** J26: the lifecycle plug-ins, found through ServiceLoader, each add objects to a delete's completion or refuse it. */
class PluginsTest {

	CompletionObject completion = new CompletionObject();

	JSONObject delete(String... ids) throws Exception {
		LifecycleExtensionServices services = LifecycleExtensionServices.getInstance();
		completion.setCompletionTable(services.packInitialCompletionTable(new ArrayList<>(List.of(ids)), null, true, completion));
		return services.callPreprocessing(new matrix.db.Context(), "Delete", false, completion);
	}

	@Test
	void everyPluginCompletesOrRefuses() throws Exception {
		Store s = Store.reload();
		Store.Obj root = s.obj("A0000000000000000000000000000001"), ec = s.create("VPMReference", "ec", null, null, ""),
				fastener = s.create("VPMReference", "f", null, null, ""), sim = s.create("SIMITF", "s", null, null, ""),
				element = s.create("VPMReference", "e", null, null, "");
		ec.interfaces.add("XCADEmbeddedCmp");
		s.connect("XCADComposition", root, ec);
		s.connect("BundleFastenerInstance", root, fastener);
		s.connect("SimElement", sim, element);
		JSONObject result = delete(root.physicalid, sim.physicalid);
		assertEquals("success", result.getString("result"), result.toString());
		Map<String, List<String>> sources = new HashMap<>();
		for (String id : LifecycleExtensionServices.getInstance().unpackAddedObjectsCompletionTable(completion.getCompletionTable(), completion))
			sources.put(id, completion.getCompletionTable().get(id).getObjectSource());
		// ExpandAll: the drawing; ItemEcVcModelPlugin: the embedded component; CATFsxModelServerPlugin: the bundle fastener;
		// PLMPIMModelServerPlugin: the interference simulation's element
		assertEquals(Map.of("A0000000000000000000000000000007", List.of(root.physicalid), ec.physicalid, List.of(root.physicalid),
				fastener.physicalid, List.of(root.physicalid), element.physicalid, List.of(sim.physicalid)), sources);

		// ENOValidationServerPlugin refuses a highlight's delete (a type of a package)
		Store.TypeDef highlight = new Store.TypeDef();
		highlight.name = "Highlight";
		highlight.properties.put("package", "DMU");
		s.types.put(highlight.name, highlight);
		completion = new CompletionObject();
		result = delete(s.create("Highlight", "h", null, null, "").physicalid);
		assertEquals(Map.of("result", "failure", "message", "Delete not supported on Highlight"), new org.json.JSONObject(result.toString()).toMap());
	}
}
