// Stand-in for the platform's com.matrixone.apps.domain.util.eMatrixDateFormat: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The platform's date text (as the store writes it: "M/d/yyyy h:mm:ss a"). */
public class eMatrixDateFormat {
    private static final String FORMAT = "M/d/yyyy h:mm:ss a";

    public static Date getJavaDate(String date) throws FrameworkException {
        if (date == null || date.trim().isEmpty()) {
            throw new FrameworkException("empty date");
        }
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            throw new FrameworkException(e);
        }
    }
}
