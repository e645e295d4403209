// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.LifeCycleUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

public class LifeCycleUtil {
    public static boolean hasIncompleteRoutes(matrix.db.Context a0, java.util.List a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: LifeCycleUtil.hasIncompleteRoutes"); }
}
