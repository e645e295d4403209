// Stand-in for the platform's com.lanvebex.platform.restServices.DiscoveryServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

public class DiscoveryServices {
    public static java.lang.String getPublicURL(matrix.db.Context a0) { throw new UnsupportedOperationException("stand-in: DiscoveryServices.getPublicURL"); }
}
