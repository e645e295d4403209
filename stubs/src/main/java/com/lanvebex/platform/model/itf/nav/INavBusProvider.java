// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.INavBusProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusProvider {
    com.lanvebex.platform.model.itf.nav.INavBusObject createNavBusObject(matrix.db.Context context, com.lanvebex.platform.model.Oxid oxid);
}
