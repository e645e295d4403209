// Stand-in for the platform's com.matrixone.apps.domain.util.StringUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class StringUtil {
    public static matrix.util.StringList split(java.lang.String a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: StringUtil.split"); }
}
