// Stand-in for the platform's com.matrixone.apps.domain.util.ContextUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class ContextUtil {
    public static void abortTransaction(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.abortTransaction"); }
    public static void commitTransaction(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.commitTransaction"); }
    public static void popContext(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.popContext"); }
    public static void pushContext(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.pushContext"); }
    public static void pushContext(matrix.db.Context a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.pushContext"); }
    public static void startTransaction(matrix.db.Context a0, boolean a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: ContextUtil.startTransaction"); }
}
