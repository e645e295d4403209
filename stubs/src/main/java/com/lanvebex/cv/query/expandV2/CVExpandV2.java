// Stand-in for the platform's com.lanvebex.cv.query.expandV2.CVExpandV2: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.expandV2;

public class CVExpandV2 {
    public CVExpandV2(matrix.db.Context a0) {}
    public java.lang.String runString(java.io.InputStream a0) { throw new UnsupportedOperationException("stand-in: CVExpandV2.runString"); }
}
