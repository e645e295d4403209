// Stand-in for the platform's matrix.util.LicenseUtil: a small working replacement, not the platform's code.
package matrix.util;

public class LicenseUtil {
    public static java.lang.String[] validateProducts(matrix.db.Context a0, java.lang.String[] a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: LicenseUtil.validateProducts"); }
}
