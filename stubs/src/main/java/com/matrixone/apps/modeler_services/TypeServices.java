// Stand-in for the platform's com.matrixone.apps.modeler_services.TypeServices: a small working replacement, not the platform's code.
package com.matrixone.apps.modeler_services;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/** Whether a reference is configured: its attribute PLMReference.V_isConfigured says so. */
public class TypeServices {
    static final String SELECT_IS_CONFIGURED = "attribute[PLMReference.V_isConfigured]";

    public static void addSelectablesForIsRefConfigured(Context context, StringList selects) throws FrameworkException {
        if (!selects.contains(SELECT_IS_CONFIGURED)) {
            selects.add(SELECT_IS_CONFIGURED);
        }
    }

    public static boolean isReferenceConfigured(Context context, BusinessObjectWithSelect object) throws FrameworkException {
        return "true".equalsIgnoreCase(object.getSelectData(SELECT_IS_CONFIGURED));
    }
}
