// Stand-in for the platform's com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil: a small working replacement, not the platform's code.
package com.lanvebex.enovia.e6wv2.foundation.db;

public class ContextUtil {
    public static void validateCSRFKey(matrix.db.Context a0, jakarta.servlet.http.HttpServletRequest a1, com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken a2) { throw new UnsupportedOperationException("stand-in: ContextUtil.validateCSRFKey"); }
}
