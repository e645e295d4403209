// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningException: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;
    private final String errorNumber;

    public ENOVersioningException(String errorNumber, String message) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public java.lang.String getErrorNumber() {
        return errorNumber;
    }
}
