// Stand-in for the platform's com.lanvebex.vplm.xcad.family.authoring.utility.XCADFamilyAuthoringProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.authoring.utility;

import com.lanvebex.vplm.xcad.family.authoring.IXCADFamilyRepresentationAuthoring_IMPLIED;

import standin.Store;

/**
 * Family authoring on the store: the active item of a family is the "to" end of its XCADItem connection whose
 * attribute XCADItem.Is_ActiveItem is TRUE (the others are FALSE).
 */
public class XCADFamilyAuthoringProvider {

    static final String ITEM_LINK = "XCADItem", ACTIVE = "XCADItem.Is_ActiveItem";

    private static final IXCADFamilyRepresentationAuthoring_IMPLIED AUTHORING = (context, familyId, itemId) -> {
        Store store = Store.get();
        Store.Obj family = store.obj(familyId), item = store.obj(itemId);
        if (family == null || item == null) throw new IllegalArgumentException("No family " + familyId + " or item " + itemId);
        boolean found = false;
        for (Store.Rel r : store.relsFrom(family))
            if (store.isKindOf(r.type, ITEM_LINK)) {
                boolean active = r.to.equals(item.id);
                found |= active;
                r.attributes.put(ACTIVE, active ? "TRUE" : "FALSE");
            }
        if (!found) throw new IllegalArgumentException("Item " + itemId + " is not an item of family " + familyId);
    };

    public static com.lanvebex.vplm.xcad.family.authoring.IXCADFamilyRepresentationAuthoring_IMPLIED getXCADFamilyRepresentationAuthoring(java.lang.String version) {
        return AUTHORING;
    }
}
