// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.IOxIdentifiable: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf.nav;

public interface IOxIdentifiable {
    com.lanvebex.platform.model.Oxid getOxid();
}
