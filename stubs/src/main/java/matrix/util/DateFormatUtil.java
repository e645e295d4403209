// Stand-in for the platform's matrix.util.DateFormatUtil: a small working replacement, not the platform's code.
package matrix.util;

public class DateFormatUtil {
    /** The stand-in's date format (the one of the store's originated/modified dates), in the locale given. */
    public static java.text.DateFormat initDateFormat(matrix.db.Context context, java.util.Locale locale) throws matrix.util.MatrixException {
        return new java.text.SimpleDateFormat("M/d/yyyy h:mm:ss a", locale == null ? java.util.Locale.US : locale);
    }
}
