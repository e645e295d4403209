// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.INavBusTree: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusTree {
    java.util.Set<com.lanvebex.platform.model.itf.nav.INavBusObject> getNodeSet();
    com.lanvebex.platform.model.itf.nav.INavBusObject getTreeRoot();
}
