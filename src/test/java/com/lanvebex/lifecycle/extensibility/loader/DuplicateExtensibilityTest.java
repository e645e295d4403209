/*
 * Finds the Duplicate providers for VPMReference through the Loader singleton, picks the one whose
 * name ends with the VPMReference implementation suffix, and runs the expand provider it declares
 * on product A0000000000000000000000000000001 in authoring mode. The test then checks that the
 * expand returned without error, reached three other object ids, and marked exactly one node as
 * root.
 */
package com.lanvebex.lifecycle.extensibility.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.expand.AttributeSelect;
import com.lanvebex.lifecycle.services.DefaultContext;

import matrix.db.Context;
import standin.Store;

/** The providers the product registers for ServiceLoader are found for a type, and their expand reads the store. */
class DuplicateExtensibilityTest {

	@Test
	void providersFoundByServiceLoaderExpandTheProduct() throws Exception {
		Store.reload();
		Context ctx = new Context();
		Loader loader = Loader.getInstance();
		List<OperationProvider> providers = loader.getProviders(new DefaultContext(ctx), OperationType.Duplicate, "VPMReference");
		// findFirst with orElseThrow fails the test with NoSuchElementException when no provider
		// name matches the suffix.
		OperationProvider vpm = providers.stream()
				.filter(p -> p.getProviderName().endsWith("OperationProvider.Implementation.VPMReference")).findFirst().orElseThrow();
		assertFalse(loader.getAllRelatedObjectsProviders().isEmpty());

		// The expand provider is looked up by the UUID this provider declares for Duplicate and
		// Expand.
		UUID expandId = vpm.getProviderId(OperationType.Duplicate, ProviderConstants.Expand).orElseThrow();
		ExpandOptions options = new ExpandOptions();
		options.isAuthoringMode = true;
		options.operationType = OperationType.Duplicate;
		ExpandResult r = loader.getExpandProvider(expandId).orElseThrow()
				.expand(ctx, List.of("A0000000000000000000000000000001"), options, new AttributeSelect(OperationType.Duplicate), null);
		assertFalse(r.error);
		Set<String> pids = r.nodes.stream().map(IExpandNode::getPid).collect(Collectors.toSet());
		assertTrue(pids.containsAll(Set.of("A0000000000000000000000000000003", "A0000000000000000000000000000004", "A0000000000000000000000000000005")), pids.toString());
		// Exactly one node is root; the ids above are checked with containsAll, so extra nodes are
		// allowed.
		assertEquals(1, r.nodes.stream().filter(IExpandNode::isRoot).count());
	}
}
