// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputManagementProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

import java.util.LinkedHashMap;

/** Derived outputs are files, which the store does not hold: none are found; deletes and renames are logged. */
public class DerivedOutputManagementProvider {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DerivedOutputManagementProvider.class);

    static final class Management implements IDerivedOutputManagement {
        @Override
        public void deleteDerivedOutputs(matrix.db.Context context, java.util.List objects) {
            LOG.info("stand-in: no derived outputs to delete for {}", objects);
        }

        @Override
        public java.util.Map<DerivedOutputStreamKey, ?> getDerivedOutputStreamKeysAndStatus_bulk(matrix.db.Context context, java.util.List objects) {
            return new LinkedHashMap<>();
        }

        @Override
        public void updateFilesName(matrix.db.Context context, java.util.Map names) {
            LOG.info("stand-in: no derived output files to rename for {}", names);
        }
    }

    private static final IDerivedOutputManagement MANAGEMENT = new Management();

    public static com.lanvebex.platform.model.itf.IDerivedOutputManagement getDerivedOutputManagement() {
        return MANAGEMENT;
    }
}
