package com.lanvebex.lifecycle.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lanvebex.lifecycle.itf.MIBContentServicesItf;

import matrix.util.StringList;
import standin.Store;

/** Other modules get the product's services through the factories, here the module/branch content services. */
class PlatformFactoriesTest {

	@Test
	void contentServicesFindTheModuleAndBranchOfAContent() throws Exception {
		Store.reload();
		// The services come from the factory, as other modules get them. Only the cid: content URI
		// yields an entry, printed as module name / branch id.
		MIBContentServicesItf content = MIBContentServicesFactory.getContentServices(new matrix.db.Context());
		// a business object outside any module has no branch
		assertEquals("[Mod1/C0000000000000000000000000000040]", content.queryModulesBranchesFromContentUris(
				new StringList(new String[] { "cid:D0000000000000000000000000000041/C0000000000000000000000000000040", "A0000000000000000000000000000001" })).toString());
	}
}
