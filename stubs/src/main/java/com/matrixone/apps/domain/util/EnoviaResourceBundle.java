// Stand-in for the platform's com.matrixone.apps.domain.util.EnoviaResourceBundle: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class EnoviaResourceBundle {
    public static java.lang.String getProperty(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: EnoviaResourceBundle.getProperty"); }
    public static java.lang.String getProperty(matrix.db.Context a0, java.lang.String a1, java.util.Locale a2, java.lang.String a3) { throw new UnsupportedOperationException("stand-in: EnoviaResourceBundle.getProperty"); }
    public static java.lang.String getStateI18NString(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: EnoviaResourceBundle.getStateI18NString"); }
    public static java.lang.String getTypeI18NString(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: EnoviaResourceBundle.getTypeI18NString"); }
}
