// Stand-in for the platform's com.lanvebex.SNResourceServices.SNResourceServices: a small working replacement, not the platform's code.
package com.lanvebex.SNResourceServices;

public class SNResourceServices {
    public static java.lang.String getNLSValue(matrix.db.Context a0, com.lanvebex.SNResourceServices.SNResourceServices.SNResourceType a1, java.lang.String a2, java.util.Locale a3) { throw new UnsupportedOperationException("stand-in: SNResourceServices.getNLSValue"); }
    public static enum SNResourceType {
        TYPE;
    }
}
