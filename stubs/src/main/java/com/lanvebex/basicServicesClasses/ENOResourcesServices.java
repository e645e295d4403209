// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOResourcesServices: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

/** Icons of objects: the type's icon, by the rule of {@link ENOAttributesResourcesServices#getTypeIconProperty}. */
public class ENOResourcesServices {

    public static enum IconSizeBase {
        LARGE, SMALL;
    }

    static Icon iconOf(String type) {
        String name = ENOAttributesResourcesServices.getTypeIconProperty(null, type == null || type.isEmpty() ? "BusinessObject" : type, null);
        return new Icon("/snresources/images/icons/small/" + name + ".png", "/snresources/images/icons/large/" + name + ".png");
    }

    /** key -> Icon, for every entry whose value is an {@link ObjectWrapperAbstract} (its type gives the icon). */
    public static java.util.Map getIcons(matrix.db.Context context, java.util.Map objects, java.lang.Object elementType) {
        return ENOResourcesServices.<Icon>getIcons(context, objects, elementType, IconSizeBase.SMALL);
    }

    /** The map's value type is the caller's: {@link Icon}, or Object for a caller that reuses its input map. */
    @SuppressWarnings("unchecked")
    public static <T> java.util.Map<java.lang.String, T> getIcons(matrix.db.Context context, java.util.Map objects, java.lang.Object elementType, java.lang.Object size) {
        Map<String, T> icons = new LinkedHashMap<>();
        if (objects == null) return icons;
        for (Object e : objects.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            Object v = entry.getValue();
            String type = v instanceof ObjectWrapperAbstract ? ((ObjectWrapperAbstract) v).getType() : null;
            icons.put(String.valueOf(entry.getKey()), (T) iconOf(type));
        }
        return icons;
    }
}
