package com.lanvebex.lifecycle.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf;
import com.lanvebex.lifecycle.itf.MIBContentServicesItf;

import matrix.db.AttributeList;
import matrix.util.StringList;
import standin.Store;

/**
 * J34: other modules get the product's services through the factories: the module/branch content services and
 * the business logic run at cloning (the platform's knowledge engine has no rule, so no attribute is changed).
 */
class PlatformFactoriesTest {

	@Test
	void factoriesHandOutWorkingServices() throws Exception {
		Store.reload();
		matrix.db.Context ctx = new matrix.db.Context();
		String root = "A0000000000000000000000000000001";

		MIBContentServicesItf content = MIBContentServicesFactory.getContentServices(ctx);
		assertTrue(content.isCID("cid:" + root));
		assertFalse(content.areAllCID(new StringList(new String[] { "cid:" + root, root })));
		// a business object outside any module has no branch
		assertTrue(content.queryModulesBranchesFromContentUris(new StringList(new String[] { root })).isEmpty());

		ENOLifecycleBusinessLogicServicesAtCloningItf logic = ENOLifecycleBusinessLogicServicesFactory.getBusinessLogicServices();
		Store.Obj clone = Store.get().copy(Store.get().obj(root), "prd-clone", "A", "Test Everything");
		Map<String, AttributeList> changed = new HashMap<>();
		logic.initializeClones(ctx, root, "VPMReference", List.of(clone.physicalid), changed);
	}
}
