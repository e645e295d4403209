// Stand-in for the platform's com.lanvebex.platform.model.itf.IMappingXCADServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IMappingXCADServices {
    void setXCADIdentifier(matrix.db.Context context, com.lanvebex.platform.model.itf.nav.INavBusObject reference, com.lanvebex.platform.model.itf.nav.INavBusObject representation, com.lanvebex.platform.model.itf.nav.INavBusObject instance, java.lang.String fileName, java.lang.String origin);
}
