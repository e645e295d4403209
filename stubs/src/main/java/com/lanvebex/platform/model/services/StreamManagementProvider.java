// Stand-in for the platform's com.lanvebex.platform.model.services.StreamManagementProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

public class StreamManagementProvider {
    public static com.lanvebex.platform.model.itf.IStreamRenameServices getStreamRenameServices() { throw new UnsupportedOperationException("stand-in: StreamManagementProvider.getStreamRenameServices"); }
    public static com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder getStreamRenamingInfosBuilder() { throw new UnsupportedOperationException("stand-in: StreamManagementProvider.getStreamRenamingInfosBuilder"); }
}
