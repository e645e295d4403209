// Stand-in for the platform's com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.ec.nav.utility;

public class VPLMXCADECException extends java.lang.Exception {
    public VPLMXCADECException(java.lang.String a0, java.lang.Object a1) {}
    public static enum ExceptionType {
        INVALID_PARAMETER, UNKNOWN_ERROR;
    }
}
