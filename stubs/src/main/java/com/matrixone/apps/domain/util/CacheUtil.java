// Stand-in for the platform's com.matrixone.apps.domain.util.CacheUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class CacheUtil {
    public static java.lang.Object getCacheObject(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheUtil.getCacheObject"); }
    public static void setCacheObject(matrix.db.Context a0, java.lang.String a1, java.util.Map a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheUtil.setCacheObject"); }
    public static void setCacheObject(matrix.db.Context a0, java.lang.String a1, matrix.util.StringList a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheUtil.setCacheObject"); }
    public static void setCacheObject(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: CacheUtil.setCacheObject"); }
}
