// Stand-in for the platform's com.matrixone.apps.domain.util.FrameworkException: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class FrameworkException extends matrix.util.MatrixException {
    public FrameworkException(java.lang.String message) { super(message); }
    public FrameworkException(java.lang.Exception cause) { super(cause); }
}
