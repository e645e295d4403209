/*
 * Configures a one-level expand that follows VPMRepInstance relations to VPMRepReference objects,
 * keeping a reached object only when its once-instantiable flag allows it.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

public class ProductExpandBasicDupNoStructProfile implements IProductExpandProfile {
	@Override
	public ExpandOptions getExpandOptions() {
		ExpandOptions opt = new ExpandOptions();
		opt.level = 1;
		opt.busTypes = java.util.Arrays.asList("VPMRepReference");
		opt.relTypes = java.util.Arrays.asList("VPMRepInstance");
		opt.busAttributes.add("PLMCoreRepReference.V_isOnceInstantiable");
		opt.filterPredicate = btr -> {
			if (btr.getType() == ExpandNodeType.Relation) {
				return true;
			} else {
				String isOnceInstantiable = btr.getAttributeValue("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
				// A missing flag keeps the object, and any value other than the exact string TRUE
				// drops it.
				return isOnceInstantiable == null || isOnceInstantiable.equals("TRUE");
			}
		};
		return opt;
	}
}
