// Stand-in for the platform's com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.nav.utility;

public class VPLMXCADFamilyModelerException extends java.lang.Exception {
    public VPLMXCADFamilyModelerException(java.lang.String a0, java.lang.Object a1) {}
    public static enum ExceptionType {
        INVALID_PARAMETER, UNKNOWN_ERROR;
    }
}
