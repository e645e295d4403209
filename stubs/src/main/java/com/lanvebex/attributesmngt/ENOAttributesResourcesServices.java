// Stand-in for the platform's com.lanvebex.attributesmngt.ENOAttributesResourcesServices: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt;

import standin.Store;

public class ENOAttributesResourcesServices {
    /**
     * The icon of a type: its property "IPML.IconName", else its nearest ancestor's; "I_" + the type when none.
     * The store holds one icon per type, given for every size.
     */
    public static java.lang.String getTypeIconProperty(matrix.db.Context context, java.lang.String type, java.lang.Object iconSize) {
        Store s = Store.get();
        for (Store.TypeDef t = type == null ? null : s.types.get(type); t != null; t = t.parent == null ? null : s.types.get(t.parent)) {
            String icon = t.properties.get("IPML.IconName");
            if (icon != null && !icon.isEmpty()) return icon;
        }
        return "I_" + type;
    }

    public static enum IconSize {
        LARGE, SMALL;
    }
}
