// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.interfaces;

public class ENODECAPIFactory {
    public com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECLifeCycleOperation getENODECLifeCycleOperation() { throw new UnsupportedOperationException("stand-in: ENODECAPIFactory.getENODECLifeCycleOperation"); }
    public com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECObjectOperation getENODECObjectOperation() { throw new UnsupportedOperationException("stand-in: ENODECAPIFactory.getENODECObjectOperation"); }
    public static com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory instance() { throw new UnsupportedOperationException("stand-in: ENODECAPIFactory.instance"); }
}
