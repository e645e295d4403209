// Stand-in for the platform's com.lanvebex.platform.model.itf.IMappingXCADCustomDataServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IMappingXCADCustomDataServices {
    java.util.Map<com.lanvebex.platform.model.itf.nav.INavBusObject,java.util.Map<com.lanvebex.platform.model.itf.nav.INavBusObject,java.util.Map<java.lang.String,java.lang.String>>> getXCADCustomDatasBulk(matrix.db.Context context, java.util.Map request);
}
