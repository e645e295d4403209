// Stand-in for the platform's com.lanvebex.SNResourceServices.SNResourceServices: a small working replacement, not the platform's code.
package com.lanvebex.SNResourceServices;

public class SNResourceServices {
    /** The display name of a resource (a type): the stand-in holds no translation, it is the name itself. */
    public static java.lang.String getNLSValue(matrix.db.Context context, com.lanvebex.SNResourceServices.SNResourceServices.SNResourceType resourceType, java.lang.String key, java.util.Locale locale) {
        return key == null ? "" : key;
    }

    public static enum SNResourceType {
        TYPE;
    }
}
