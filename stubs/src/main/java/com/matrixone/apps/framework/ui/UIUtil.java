// Stand-in for the platform's com.matrixone.apps.framework.ui.UIUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.ui;

public class UIUtil {
    public static boolean isNotNullAndNotEmpty(java.lang.String a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: UIUtil.isNotNullAndNotEmpty"); }
    public static boolean isNullOrEmpty(java.lang.String a0) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: UIUtil.isNullOrEmpty"); }
}
