// Stand-in for the platform's com.lanvebex.vplm.xcad.ec.nav.utility.VPLMXCADECException: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.ec.nav.utility;

public class VPLMXCADECException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    public static enum ExceptionType {
        INVALID_PARAMETER, UNKNOWN_ERROR;
    }

    private final ExceptionType type;

    public VPLMXCADECException(java.lang.String message, ExceptionType type) {
        super(message);
        this.type = type;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + type + ")";
    }
}
