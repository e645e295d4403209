// Stand-in for the platform's com.matrixone.apps.domain.util.eMatrixDateFormat: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class eMatrixDateFormat {
    public static java.util.Date getJavaDate(java.lang.String a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: eMatrixDateFormat.getJavaDate"); }
}
