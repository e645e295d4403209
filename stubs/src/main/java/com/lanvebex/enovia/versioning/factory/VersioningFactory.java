// Stand-in for the platform's com.lanvebex.enovia.versioning.factory.VersioningFactory: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.factory;

public class VersioningFactory {
    public static com.lanvebex.enovia.versioning.interfaces.IVersioningServices getVersioningServices() throws com.lanvebex.enovia.versioning.util.ENOVersioningException { throw new UnsupportedOperationException("stand-in: VersioningFactory.getVersioningServices"); }
}
