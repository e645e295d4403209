// Stand-in for the platform's com.lanvebex.platform.model.itf.IDerivedOutputManagement: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IDerivedOutputManagement {
    void deleteDerivedOutputs(matrix.db.Context a0, java.util.List a1);
    java.util.Map<com.lanvebex.platform.model.itf.DerivedOutputStreamKey,?> getDerivedOutputStreamKeysAndStatus_bulk(matrix.db.Context a0, java.util.List a1);
    void updateFilesName(matrix.db.Context a0, java.util.Map a1);
}
