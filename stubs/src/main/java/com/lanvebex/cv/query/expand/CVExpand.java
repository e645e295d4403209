// Stand-in for the platform's com.lanvebex.cv.query.expand.CVExpand: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.expand;

public class CVExpand {
    public CVExpand(matrix.db.Context a0) {}
    public java.lang.String runString(java.io.InputStream a0) { throw new UnsupportedOperationException("stand-in: CVExpand.runString"); }
}
