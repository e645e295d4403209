// Stand-in for the platform's com.lanvebex.enovia.versioning.factory.VersioningFactory: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.factory;

public class VersioningFactory {

    private static final com.lanvebex.enovia.versioning.interfaces.IVersioningServices SERVICES = new StoreVersioningServices();

    public static com.lanvebex.enovia.versioning.interfaces.IVersioningServices getVersioningServices() throws com.lanvebex.enovia.versioning.util.ENOVersioningException {
        return SERVICES;
    }
}
