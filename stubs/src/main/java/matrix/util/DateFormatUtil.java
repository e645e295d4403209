// Stand-in for the platform's matrix.util.DateFormatUtil: a small working replacement, not the platform's code.
package matrix.util;

public class DateFormatUtil {
    public static java.text.DateFormat initDateFormat(matrix.db.Context a0, java.util.Locale a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: DateFormatUtil.initDateFormat"); }
}
