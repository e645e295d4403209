// Stand-in for the platform's com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil: a small working replacement, not the platform's code.
package com.lanvebex.enovia.e6wv2.foundation.db;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;

/**
 * CSRF check. The stand-in issues no tokens: the token of system property {@code enovia.standin.csrfToken} is
 * required when that property is set; otherwise any non-empty token passes. A missing token is refused.
 */
public class ContextUtil {

    public static final String CSRF_PROPERTY = "enovia.standin.csrfToken";

    public static void validateCSRFKey(matrix.db.Context context, jakarta.servlet.http.HttpServletRequest request, com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken token) throws FoundationException {
        String value = token == null ? null : token.getValue();
        if (value == null || value.isBlank())
            throw new FoundationException("Missing CSRF token " + (token == null ? "" : token.getName()));
        String expected = System.getProperty(CSRF_PROPERTY);
        if (expected != null && !expected.isEmpty() && !expected.equals(value))
            throw new FoundationException("Invalid CSRF token " + token.getName());
    }
}
