// Stand-in for the platform's com.lanvebex.platform.model.services.AuthoringServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

public class AuthoringServicesProvider {
    public static com.lanvebex.platform.model.itf.IMappingXCADCustomDataServices getMappingXCADCustomDataServices() { throw new UnsupportedOperationException("stand-in: AuthoringServicesProvider.getMappingXCADCustomDataServices"); }
    public static com.lanvebex.platform.model.itf.IMappingXCADServices getMappingXCADServices() { throw new UnsupportedOperationException("stand-in: AuthoringServicesProvider.getMappingXCADServices"); }
    public static com.lanvebex.platform.model.itf.IModificationLogXCADServices_IMPLIED getModificationLogXCADServices() throws com.lanvebex.platform.model.CommonWebException, matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: AuthoringServicesProvider.getModificationLogXCADServices"); }
}
