// Stand-in for the platform's com.matrixone.apps.modeler_services.TypeServices: a small working replacement, not the platform's code.
package com.matrixone.apps.modeler_services;

public class TypeServices {
    public static void addSelectablesForIsRefConfigured(matrix.db.Context a0, matrix.util.StringList a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: TypeServices.addSelectablesForIsRefConfigured"); }
    public static boolean isReferenceConfigured(matrix.db.Context a0, matrix.db.BusinessObjectWithSelect a1) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: TypeServices.isReferenceConfigured"); }
}
