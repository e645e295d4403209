// Stand-in for the platform's com.lanvebex.platform.model.services.NavigationServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

public class NavigationServicesProvider {
    public static com.lanvebex.platform.model.itf.nav.INavBusProvider getNavBusProvider() { throw new UnsupportedOperationException("stand-in: NavigationServicesProvider.getNavBusProvider"); }
}
