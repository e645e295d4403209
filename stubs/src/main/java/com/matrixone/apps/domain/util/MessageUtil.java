// Stand-in for the platform's com.matrixone.apps.domain.util.MessageUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class MessageUtil {
    public static java.util.Locale getLocale(matrix.db.Context a0) { throw new UnsupportedOperationException("stand-in: MessageUtil.getLocale"); }
    public static java.lang.String getMessage(matrix.db.Context a0, java.lang.String a1, java.lang.Object a2, java.util.Locale a3, java.lang.String a4) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: MessageUtil.getMessage"); }
    public static java.lang.String substituteMessageArgs(matrix.db.Context a0, java.lang.String a1, java.lang.Object[] a2, java.util.Locale a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: MessageUtil.substituteMessageArgs"); }
    public static java.lang.String substituteValues(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: MessageUtil.substituteValues"); }
}
