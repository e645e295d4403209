// Stand-in for the platform's com.lanvebex.platform.model.itf.IDerivedOutputManagement: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IDerivedOutputManagement {
    void deleteDerivedOutputs(matrix.db.Context context, java.util.List streamKeys);
    java.util.Map<com.lanvebex.platform.model.itf.DerivedOutputStreamKey,?> getDerivedOutputStreamKeysAndStatus_bulk(matrix.db.Context context, java.util.List navBusObjects);
    void updateFilesName(matrix.db.Context context, java.util.Map newNamesByKeys);
}
