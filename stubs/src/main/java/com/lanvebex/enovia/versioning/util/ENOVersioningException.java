// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningException: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningException extends java.lang.Exception {
    public java.lang.String getErrorNumber() { throw new UnsupportedOperationException("stand-in: ENOVersioningException.getErrorNumber"); }
}
