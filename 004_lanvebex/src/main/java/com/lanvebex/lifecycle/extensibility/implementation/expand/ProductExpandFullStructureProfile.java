/*
 * Configures an expand across product, representation and CAD dependency types. It reads each
 * relation's type and CAD link type so the filter can judge CAD dependencies.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

public class ProductExpandFullStructureProfile implements IProductExpandProfile {
	@Override
	public ExpandOptions getExpandOptions() {
		ExpandOptions opt = new ExpandOptions();
		opt.busTypes = java.util.Arrays.asList("VPMReference", "VPMRepReference", "XCADNonPSBaseRepReference");
		opt.relTypes = java.util.Arrays.asList("VPMInstance", "VPMRepInstance", "XCADBaseDependency");
		opt.relAttributes.add("type");
		opt.relAttributes.add("XCADBaseDependency.V_CADLinkType");
		opt.filterPredicate = btr -> {
			if (btr.getType() != ExpandNodeType.Relation) {
				return true;
			}
			// Relations of any other type pass. An XCADBaseDependency passes only when its link
			// type is designTable.
			return !btr.getAttributeValue("type").equals("XCADBaseDependency")
					|| btr.getAttributeValue("attribute[XCADBaseDependency.V_CADLinkType]").equals("designTable");
		};
		opt.filterRel = true;
		opt.convertAttNamesToTags = true;
		return opt;
	}
}
