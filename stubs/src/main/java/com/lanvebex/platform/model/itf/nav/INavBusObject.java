// Stand-in for the platform's com.lanvebex.platform.model.itf.nav.INavBusObject: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject {
    java.util.List<com.lanvebex.platform.model.itf.nav.INavBusConnection> listChildren();
}
