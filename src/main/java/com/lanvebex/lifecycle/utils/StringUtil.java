/*
 * Joins strings under a length cap and tests strings for null or empty.
 */
package com.lanvebex.lifecycle.utils;

public class StringUtil {
    /**
     * b takes priority: if b alone exceeds length, only its start is returned. Otherwise the
     * separator, then a, are cut to their leading characters to fit, so concatn("abcdef", "XY",
     * "-", 5) gives "ab-XY".
     */
    public static String concatn(String aString, String bString, String separator, int length) {
        String sep = separator != null ? separator : "";

        int bLen = bString.length();

        if (bLen > length)
            return bString.substring(0, length);

        int sepLen = sep.length();

        if (bLen + sepLen > length)
            return sep.substring(0, length - bLen) + bString;

        if ((bLen + sepLen + (aString.length())) > length)
            return aString.substring(0, length - (bLen + sepLen)) + sep + bString;

        return aString + sep + bString;
    }

    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.isEmpty());
    }
}
