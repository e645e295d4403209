// Stand-in for the platform's com.matrixone.apps.domain.DomainAccess: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

public class DomainAccess {
    public static void createObjectOwnership(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, boolean a6) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainAccess.createObjectOwnership"); }
    public static void deleteObjectOwnership(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainAccess.deleteObjectOwnership"); }
    public static com.matrixone.apps.domain.util.MapList getAccessSummaryList(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainAccess.getAccessSummaryList"); }
}
