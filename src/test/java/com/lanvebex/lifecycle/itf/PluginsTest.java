/*
 * Runs the plug-in preprocessing of a lifecycle command on ids packed into a completion table,
 * then unpacks the table to see what each plug-in added or refused. The completion field is shared
 * state: preprocess stores its table into it, the assertions read it back, and a test running a
 * second command first replaces it with a new CompletionObject. Store is reloaded, or extended
 * with a Highlight type in the DMU package, before objects are created and connected to set off
 * each plug-in.
 */
package com.lanvebex.lifecycle.itf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.matrixone.json.JSONObject;

import standin.Store;

/** The lifecycle plug-ins, found through ServiceLoader, each add objects to a delete's completion or refuse it. */
class PluginsTest {

	CompletionObject completion = new CompletionObject();

	JSONObject delete(String... ids) throws Exception {
		return preprocess("Delete", ids);
	}

	JSONObject preprocess(String command, String... ids) throws Exception {
		LifecycleExtensionServices services = LifecycleExtensionServices.getInstance();
		// The initial table is built from a mutable copy of the ids and stored into completion
		// before callPreprocessing reads it.
		completion.setCompletionTable(services.packInitialCompletionTable(new ArrayList<>(List.of(ids)), null, true, completion));
		return services.callPreprocessing(new matrix.db.Context(), command, false, completion);
	}

	static Store withHighlightType() {
		Store s = Store.reload();
		Store.TypeDef highlight = new Store.TypeDef();
		highlight.name = "Highlight";
		highlight.properties.put("package", "DMU");
		s.types.put(highlight.name, highlight);
		return s;
	}

	@Test
	void everyPluginCompletesOrRefuses() throws Exception {
		Store s = Store.reload();
		Store.Obj root = s.obj("A0000000000000000000000000000001"), ec = s.create("VPMReference", "ec", null, null, ""),
				fastener = s.create("VPMReference", "f", null, null, ""), sim = s.create("SIMITF", "s", null, null, ""),
				element = s.create("VPMReference", "e", null, null, "");
		// ec gets the XCADEmbeddedCmp interface and an XCADComposition link from the root, the
		// setup one plug-in is expected to follow.
		ec.interfaces.add("XCADEmbeddedCmp");
		s.connect("XCADComposition", root, ec);
		s.connect("BundleFastenerInstance", root, fastener);
		s.connect("SimElement", sim, element);
		JSONObject result = delete(root.physicalid, sim.physicalid);
		assertEquals("success", result.getString("result"), result.toString());
		// Maps each added object to its object sources, the ids whose preprocessing added it.
		Map<String, List<String>> sources = new HashMap<>();
		for (String id : LifecycleExtensionServices.getInstance().unpackAddedObjectsCompletionTable(completion.getCompletionTable(), completion))
			sources.put(id, completion.getCompletionTable().get(id).getObjectSource());
		// ExpandAll: the drawing; ItemEcVcModelPlugin: the embedded component; CATFsxModelServerPlugin: the bundle fastener;
		// PLMPIMModelServerPlugin: the interference simulation's element
		assertEquals(Map.of("A0000000000000000000000000000007", List.of(root.physicalid), ec.physicalid, List.of(root.physicalid),
				fastener.physicalid, List.of(root.physicalid), element.physicalid, List.of(sim.physicalid)), sources);

		// ENOValidationServerPlugin refuses a highlight's delete (a type of a package)
		s = withHighlightType();
		// A fresh completion keeps the first delete's table out of the second check.
		completion = new CompletionObject();
		result = delete(s.create("Highlight", "h", null, null, "").physicalid);
		// Converting to org.json and then to a Map compares the whole answer, so no extra key may
		// appear.
		assertEquals(Map.of("result", "failure", "message", "Delete not supported on Highlight"), new org.json.JSONObject(result.toString()).toMap());
	}

	/** An object a plug-in refuses among others is marked not valid, so the command leaves it out; the others go on. */
	@Test
	void refusedObjectAmongOthersIsNotValid() throws Exception {
		Store s = withHighlightType();
		String highlight = s.create("Highlight", "h", null, null, "").physicalid, other = s.create("VPMReference", "o", null, null, "").physicalid;
		// One refused object among two turns the result into partial, and only the refused id
		// lands in the not-valid list.
		assertEquals("partial", delete(highlight, other).getString("result"));
		assertEquals(List.of(highlight), LifecycleExtensionServices.getInstance().unpackNotValidCompletionTable(completion.getCompletionTable(), completion));

		completion = new CompletionObject();
		String sim = s.create("SIMITF", "s", null, null, "").physicalid;
		// The SIMITF object is likewise refused for a Duplicate and reported alone as not valid.
		assertEquals("partial", preprocess("Duplicate", sim, other).getString("result"));
		assertEquals(List.of(sim), LifecycleExtensionServices.getInstance().unpackNotValidCompletionTable(completion.getCompletionTable(), completion));
	}

	/** A promote of a display configuration completes it with its assembly, which comes after it in the order. */
	@Test
	void configurationIsPromotedBeforeItsAssembly() throws Exception {
		Store s = Store.reload();
		Store.Obj config = s.create("VPMReference", "cfg", null, null, ""), assembly = s.create("VPMReference", "asm", null, null, "");
		// The configuration is linked to the assembly by assemblyDisplayConfig, so the
		// preprocessing pulls the assembly into the promote.
		s.connect("assemblyDisplayConfig", config, assembly);
		// The preemptive timeout fails the test after 20 seconds instead of hanging if the
		// preprocessing never returns.
		JSONObject result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> preprocess("Change Status", config.physicalid));
		assertEquals("success", result.getString("result"), result.toString());
		// The valid list is compared as an ordered List, so the configuration must come before its
		// assembly.
		assertEquals(List.of(config.physicalid, assembly.physicalid),
				LifecycleExtensionServices.getInstance().unpackValidCompletionTable(completion.getCompletionTable(), completion));
	}
}
