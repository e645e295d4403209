// Stand-in for the platform's com.lanvebex.vplm.modeler.exception.PLMxModelerException: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.exception;

public class PLMxModelerException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    public PLMxModelerException(java.lang.String where, java.lang.String message) {
        super(where + ": " + message);
    }
}
