// Stand-in for the platform's com.matrixone.apps.domain.util.StringUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import matrix.util.StringList;

public class StringUtil {
    /** The parts of the text between the (literal) delimiters; an empty or null text gives an empty list. */
    public static StringList split(String text, String delimiter) {
        StringList l = new StringList();
        if (text == null || text.isEmpty()) {
            return l;
        }
        if (delimiter == null || delimiter.isEmpty()) {
            l.add(text);
            return l;
        }
        int from = 0;
        for (int i = text.indexOf(delimiter); i >= 0; i = text.indexOf(delimiter, from)) {
            l.add(text.substring(from, i));
            from = i + delimiter.length();
        }
        l.add(text.substring(from));
        return l;
    }
}
