// Stand-in for the platform's com.lanvebex.platform.model.itf.IOxidService: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IOxidService {
    com.lanvebex.platform.model.Oxid getOxidFromPid(matrix.db.Context context, java.lang.String pid);
    java.util.List<com.lanvebex.platform.model.Oxid> getOxidsFromPids(matrix.db.Context context, java.util.List pids);
}
