// Stand-in for the platform's com.matrixone.apps.domain.util.EnoviaResourceBundle: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

/**
 * Strings of the {@code <bundle>.properties} files on the classpath (locale variants through ResourceBundle).
 * A key the bundle does not have (or a bundle that is not there) answers the key itself.
 */
public class EnoviaResourceBundle {
    private static final String FRAMEWORK_STRINGS = "emxFrameworkStringResource";

    /** A setting "suite.key..." read from the bundle named by the key's first part (emxFramework.properties...). */
    public static String getProperty(Context context, String key) throws FrameworkException {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        return getProperty(context, dot > 0 ? key.substring(0, dot) : key, Locale.ROOT, key);
    }

    /** The string of the bundle for the key; no bundle: the bundles "<prefix>StringResource" and "<prefix>" of the key. */
    public static String getProperty(Context context, String bundle, Locale locale, String key) {
        if (key == null) {
            return "";
        }
        if (bundle == null || bundle.isEmpty()) {
            int dot = key.indexOf('.');
            if (dot <= 0) {
                return key;
            }
            String v = lookup(key.substring(0, dot) + "StringResource", locale, key);
            return key.equals(v) ? lookup(key.substring(0, dot), locale, key) : v;
        }
        return lookup(bundle, locale, key);
    }

    private static String lookup(String bundle, Locale locale, String key) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = EnoviaResourceBundle.class.getClassLoader();
            }
            ResourceBundle b = ResourceBundle.getBundle(bundle, locale == null ? Locale.ROOT : locale, cl);
            return b.containsKey(key) ? b.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The state's display name: "emxFramework.State.<policy>.<state>" (blanks as _), else the state name. */
    public static String getStateI18NString(Context context, String policy, String state, String language) throws FrameworkException {
        String key = "emxFramework.State." + blanks(policy) + "." + blanks(state);
        String v = getProperty(context, FRAMEWORK_STRINGS, locale(language), key);
        return key.equals(v) ? state : v;
    }

    /** The type's display name: "emxFramework.Type.<type>" (blanks as _), else the type name. */
    public static String getTypeI18NString(Context context, String type, String language) throws FrameworkException {
        String key = "emxFramework.Type." + blanks(type);
        String v = getProperty(context, FRAMEWORK_STRINGS, locale(language), key);
        return key.equals(v) ? type : v;
    }

    static Locale locale(String language) {
        return language == null || language.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(language.replace('_', '-'));
    }

    private static String blanks(String s) {
        return s == null ? "" : s.replace(' ', '_');
    }
}
