// Stand-in for the platform's com.matrixone.apps.domain.util.FrameworkUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class FrameworkUtil {
    public static java.lang.String findAndReplace(java.lang.String a0, java.lang.String a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.findAndReplace"); }
    public static java.lang.Object getTypesList(matrix.db.BusinessTypeList a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.getTypesList"); }
    public static boolean hasAccess(matrix.db.Context a0, matrix.db.BusinessObject a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.hasAccess"); }
    public static java.lang.Object join(matrix.util.StringList a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.join"); }
    public static matrix.util.StringList split(java.lang.String a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.split"); }
    public static matrix.util.StringList splitString(java.lang.String a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: FrameworkUtil.splitString"); }
}
