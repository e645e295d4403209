// Stand-in for the platform's com.matrixone.apps.framework.ui.UIUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.FrameworkException;

public class UIUtil {
    public static boolean isNotNullAndNotEmpty(String s) throws FrameworkException {
        return !isNullOrEmpty(s);
    }

    /** True for null and for a text of blanks only. */
    public static boolean isNullOrEmpty(String s) throws FrameworkException {
        return s == null || s.trim().isEmpty();
    }
}
