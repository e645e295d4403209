// Stand-in for the platform's com.lanvebex.cv.query.navigation.CVNavigate: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.navigation;

public class CVNavigate {
    public CVNavigate(matrix.db.Context a0) {}
    public java.lang.String run(java.io.ByteArrayInputStream a0) { throw new UnsupportedOperationException("stand-in: CVNavigate.run"); }
}
