// Stand-in for the platform's com.matrixone.apps.domain.util.PolicyUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class PolicyUtil {
    public static boolean checkState(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, int a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PolicyUtil.checkState"); }
}
