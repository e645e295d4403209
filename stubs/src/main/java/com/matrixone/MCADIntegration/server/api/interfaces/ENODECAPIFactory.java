// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

/** Hands out the MCAD operation APIs. */
public class ENODECAPIFactory {
    private static final ENODECAPIFactory INSTANCE = new ENODECAPIFactory();

    public ENOIDECLifeCycleOperation getENODECLifeCycleOperation() {
        return new ENOIDECLifeCycleOperation();
    }

    public ENOIDECObjectOperation getENODECObjectOperation() {
        return new ENOIDECObjectOperation();
    }

    public static ENODECAPIFactory instance() {
        return INSTANCE;
    }
}
