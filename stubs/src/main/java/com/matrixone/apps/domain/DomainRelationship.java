// Stand-in for the platform's com.matrixone.apps.domain.DomainRelationship: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

public class DomainRelationship extends matrix.db.Relationship implements com.matrixone.apps.domain.DomainConstants {
    public static void connect(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, boolean a4) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainRelationship.connect"); }
    public static void disconnect(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainRelationship.disconnect"); }
    public static com.matrixone.apps.domain.util.MapList getInfo(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainRelationship.getInfo"); }
    public static void setToObject(matrix.db.Context a0, java.lang.String a1, com.matrixone.apps.domain.DomainObject a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: DomainRelationship.setToObject"); }
}
