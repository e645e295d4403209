// Stand-in for the platform's com.lanvebex.SNResourceServices.SNResourceServices: a small working replacement, not the platform's code.
package com.lanvebex.SNResourceServices;

public class SNResourceServices {
    /** The display name of a resource (a type): the stand-in holds no translation, it is the name itself. */
    public static java.lang.String getNLSValue(matrix.db.Context a0, com.lanvebex.SNResourceServices.SNResourceServices.SNResourceType a1, java.lang.String a2, java.util.Locale a3) {
        return a2 == null ? "" : a2;
    }

    public static enum SNResourceType {
        TYPE;
    }
}
