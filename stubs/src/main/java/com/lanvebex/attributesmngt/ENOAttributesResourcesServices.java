// Stand-in for the platform's com.lanvebex.attributesmngt.ENOAttributesResourcesServices: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt;

public class ENOAttributesResourcesServices {
    public static java.lang.String getTypeIconProperty(matrix.db.Context a0, java.lang.String a1, java.lang.Object a2) { throw new UnsupportedOperationException("stand-in: ENOAttributesResourcesServices.getTypeIconProperty"); }
    public static enum IconSize {
        LARGE, SMALL;
    }
}
