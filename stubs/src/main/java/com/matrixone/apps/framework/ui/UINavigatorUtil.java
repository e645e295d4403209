// Stand-in for the platform's com.matrixone.apps.framework.ui.UINavigatorUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Locale;

import matrix.db.Context;

public class UINavigatorUtil {
    /** The string of the bundle for the key in that language (missing: the key). */
    public static String getI18nString(String key, String bundle, String language) {
        Locale l = language == null || language.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(language.replace('_', '-'));
        return EnoviaResourceBundle.getProperty(null, bundle, l, key);
    }

    /** The stand-in is an on-premises installation unless system property enovia.standin.cloud is "true". */
    public static boolean isCloud(Context context) throws FrameworkException {
        // Context is ignored. Unlike the platform, only this system property decides.
        return Boolean.getBoolean("enovia.standin.cloud");
    }
}
