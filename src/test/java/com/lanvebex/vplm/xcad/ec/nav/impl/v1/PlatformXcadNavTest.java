/*
 * Builds a small XCAD graph in a freshly reloaded store: a product linked by XCADComposition and
 * VPMInstance to an embedded component and a virtual part, and a model linked by XCADItem to two
 * items, only one of them active. The "v1" navigations from the two providers are then queried and
 * compared with that graph. Each test calls build first, so the objects it creates never pile up
 * across tests.
 */
package com.lanvebex.vplm.xcad.ec.nav.impl.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.lanvebex.vplm.xcad.ec.nav.interfaces.IVPLMXCADECNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException;
import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;
import com.lanvebex.vplm.xcad.ec.nav.utility.XCADECNavProvider;
import com.lanvebex.vplm.xcad.family.nav.utility.XCADFamilyNavProvider;

import standin.Store;

/**
 * The platform's providers hand out the product's XCAD navigations for "v1"; they navigate the
 * XCADComposition (embedded components) and XCADItem (family items) links of the store.
 */
class PlatformXcadNavTest {

	/**
	 * Set by build and read by both tests. The product and the model are sample objects; the rest
	 * are created here.
	 */
	Store.Obj product, ec, vp, model, item, active;

	void build() {
		// Reloading first means each build starts from the sample data, without the objects an
		// earlier build created.
		Store.reload();
		Store s = Store.get();
		product = s.obj("A0000000000000000000000000000001");
		ec = s.create("VPMReference", "ec-1", "A", null, "Test Everything");
		// Both created components carry the XCADEmbeddedCmp interface.
		ec.interfaces.add("XCADEmbeddedCmp");
		vp = s.create("VPMReference", "vp-1", "A", null, "Test Everything");
		vp.interfaces.add("XCADEmbeddedCmp");
		// The 3DPart usage is what separates the virtual part from the embedded component in
		// isECorVP and GetECsAndVPsFromProducts.
		vp.attributes.put("PLMEntity.V_usage", "3DPart");
		s.connect("XCADComposition", product, ec);
		s.connect("XCADComposition", product, vp);
		s.connect("VPMInstance", product, ec);
		s.connect("VPMInstance", product, vp);
		model = s.obj("A0000000000000000000000000000005");
		item = s.create("VPMReference", "item-1", "A", null, "Test Everything");
		active = s.create("VPMReference", "item-2", "A", null, "Test Everything");
		// The active flag lives on the XCADItem link, not on the item: FALSE here and TRUE for the
		// next link.
		s.connect("XCADItem", model, item).attributes.put("XCADItem.Is_ActiveItem", "FALSE");
		s.connect("XCADItem", model, active).attributes.put("XCADItem.Is_ActiveItem", "TRUE");
	}

	@Test
	void providersNavigateEmbeddedComponentsAndFamilyItems() throws Exception {
		build();
		matrix.db.Context ctx = new matrix.db.Context();
		IVPLMXCADECNav ecNav = XCADECNavProvider.getXCADECNav("v1");
		// isEC gives true only for the embedded component; the product maps to false.
		assertEquals(Map.of(ec.physicalid, true, product.physicalid, false), ecNav.isEC(ctx, List.of(ec.physicalid, product.physicalid)));
		// Both components come back for the product. They are compared as a set because their
		// order is not asserted.
		assertEquals(Set.of(ec.physicalid, vp.physicalid), Set.copyOf(ecNav.GetECsFromProducts(ctx, List.of(product.physicalid)).get(product.physicalid)));
		assertEquals(List.of(product.physicalid), ecNav.GetProductsFromECs(ctx, List.of(ec.physicalid)).get(ec.physicalid));

		IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
		// getItems returns both items whatever their active flag.
		assertEquals(Set.of(item.physicalid, active.physicalid), familyNav.getItems(ctx, model.physicalid));
		assertEquals(model.physicalid, familyNav.getFamilyModel(ctx, item.physicalid));
	}

	@Test
	void virtualPartsActiveItemAndBadInput() throws Exception {
		build();
		matrix.db.Context ctx = new matrix.db.Context();
		// The v1 provider's navigation is a VPLMXCADECNav. The cast reaches isECorVP and
		// GetECsAndVPsFromProducts.
		VPLMXCADECNav ecNav = (VPLMXCADECNav) XCADECNavProvider.getXCADECNav("v1");
		// Example: vp maps to "VirtualPart", ec to "EmbeddedComponent", and the product, which is
		// neither, to "".
		assertEquals(Map.of(vp.physicalid, "VirtualPart", ec.physicalid, "EmbeddedComponent", product.physicalid, ""),
				ecNav.isECorVP(ctx, List.of(vp.physicalid, ec.physicalid, product.physicalid)));
		// Keyed first by list name, then by product id, each list holding only its kind of
		// component.
		Map<String, Map<String, List<String>>> split = ecNav.GetECsAndVPsFromProducts(ctx, List.of(product.physicalid));
		assertEquals(List.of(vp.physicalid), split.get("Virtual Part List").get(product.physicalid));
		assertEquals(List.of(ec.physicalid), split.get("Embedded Component List").get(product.physicalid));
		// A null id list throws VPLMXCADECException with this message.
		assertEquals("Navigation failed on Product/EC", assertThrows(VPLMXCADECException.class, () -> ecNav.GetECsFromProducts(ctx, null)).getMessage());

		IVPLMXCADFamilyModelRepNav familyNav = XCADFamilyNavProvider.getXCADFamilyModelRepNav("v1");
		// The active item is the one whose link says TRUE.
		assertEquals(active.physicalid, familyNav.getActiveItem(ctx, model.physicalid));
		// An object with no XCADItem link gives an empty string, not null.
		assertEquals("", familyNav.getFamilyModel(ctx, product.physicalid));
	}
}
