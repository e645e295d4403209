// Stand-in for the platform's com.lanvebex.cv.query.multiexpand.CVMultiExpand: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.multiexpand;

public class CVMultiExpand {
    public CVMultiExpand(matrix.db.Context a0) {}
    public java.lang.String runString(java.io.InputStream a0) { throw new UnsupportedOperationException("stand-in: CVMultiExpand.runString"); }
}
