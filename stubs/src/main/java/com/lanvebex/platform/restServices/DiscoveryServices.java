// Stand-in for the platform's com.lanvebex.platform.restServices.DiscoveryServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

/** Where this platform is reached from outside: the URL in system property {@code enovia.standin.publicUrl}. */
public class DiscoveryServices {

    public static final String PUBLIC_URL_PROPERTY = "enovia.standin.publicUrl";

    public static java.lang.String getPublicURL(matrix.db.Context context) {
        return System.getProperty(PUBLIC_URL_PROPERTY, "");
    }
}
