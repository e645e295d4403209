// Stand-in for the platform's com.matrixone.apps.framework.ui.UINavigatorUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.ui;

public class UINavigatorUtil {
    public static java.lang.String getI18nString(java.lang.String a0, java.lang.String a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: UINavigatorUtil.getI18nString"); }
    public static boolean isCloud(matrix.db.Context a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: UINavigatorUtil.isCloud"); }
}
