// Stand-in for the platform's com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.product.itf;

public interface IPrdXCADNavigationServices_IMPLIED {
    java.util.Map<com.lanvebex.platform.model.itf.nav.INavBusObject,java.util.Map<java.lang.String,com.lanvebex.platform.model.itf.nav.INavBusObject>> getRepresentationsWithXCADFileAllInputs(matrix.db.Context context, java.util.List objects, java.lang.String origin);
}
