// Stand-in for the platform's com.lanvebex.platform.model.services.IdentificationServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

public class IdentificationServicesProvider {
    public static com.lanvebex.platform.model.itf.IOxidService getOxidService() { throw new UnsupportedOperationException("stand-in: IdentificationServicesProvider.getOxidService"); }
}
