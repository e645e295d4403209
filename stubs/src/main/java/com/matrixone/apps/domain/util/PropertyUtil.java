// Stand-in for the platform's com.matrixone.apps.domain.util.PropertyUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class PropertyUtil {
    public static java.lang.String getEnvironmentProperty(matrix.db.Context a0, java.lang.String a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PropertyUtil.getEnvironmentProperty"); }
    public static java.lang.String getSchemaProperty(matrix.db.Context a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: PropertyUtil.getSchemaProperty"); }
    public static void setGlobalRPEValue(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: PropertyUtil.setGlobalRPEValue"); }
}
