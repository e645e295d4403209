// Stand-in for the platform's matrix.util.LicenseUtil: a small working replacement, not the platform's code.
package matrix.util;

public class LicenseUtil {
    /** No product licence is held on the stand-in: the answer is "false" for every product, always. */
    public static java.lang.String[] validateProducts(matrix.db.Context a0, java.lang.String[] a1) throws matrix.util.MatrixException {
        String[] r = new String[a1 == null ? 0 : a1.length];
        java.util.Arrays.fill(r, "false");
        return r;
    }
}
