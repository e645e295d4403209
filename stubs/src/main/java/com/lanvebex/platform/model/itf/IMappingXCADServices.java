// Stand-in for the platform's com.lanvebex.platform.model.itf.IMappingXCADServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IMappingXCADServices {
    void setXCADIdentifier(matrix.db.Context a0, com.lanvebex.platform.model.itf.nav.INavBusObject a1, com.lanvebex.platform.model.itf.nav.INavBusObject a2, com.lanvebex.platform.model.itf.nav.INavBusObject a3, java.lang.String a4, java.lang.String a5);
}
