// Stand-in for the platform's com.matrixone.jsystem.nls.MsgCatalog: a small working replacement, not the platform's code.
package com.matrixone.jsystem.nls;

import java.util.Locale;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

public class MsgCatalog {
    /** The string of the catalog (a classpath bundle) for the key in that language (missing: the key). */
    public static String getMessage(String language, String catalog, String key) {
        Locale l = language == null || language.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(language.replace('_', '-'));
        return EnoviaResourceBundle.getProperty(null, catalog, l, key);
    }
}
