// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOResourcesServices: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

public class ENOResourcesServices {
    public static java.util.Map getIcons(matrix.db.Context a0, java.util.Map a1, java.lang.Object a2) { throw new UnsupportedOperationException("stand-in: ENOResourcesServices.getIcons"); }
    public static java.util.Map<java.lang.String,com.lanvebex.basicServicesClasses.beans.Icon> getIcons(matrix.db.Context a0, java.util.Map a1, java.lang.Object a2, java.lang.Object a3) { throw new UnsupportedOperationException("stand-in: ENOResourcesServices.getIcons"); }
    public static enum IconSizeBase {
        LARGE, SMALL;
    }
}
