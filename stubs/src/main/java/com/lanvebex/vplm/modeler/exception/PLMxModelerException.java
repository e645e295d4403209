// Stand-in for the platform's com.lanvebex.vplm.modeler.exception.PLMxModelerException: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.exception;

public class PLMxModelerException extends java.lang.Exception {
    public PLMxModelerException(java.lang.String a0, java.lang.String a1) {}
}
