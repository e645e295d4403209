// Stand-in for the platform's com.lanvebex.platform.model.services.StreamManagementProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvebex.platform.model.itf.IStreamRenameServices;
import com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

/** File streams: the store holds no files, so a rename has nothing to do; it is logged. */
public class StreamManagementProvider {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StreamManagementProvider.class);

    static final class Builder implements IStreamRenamingInfosBuilder {
        @Override
        public Object buildAuthoringStreamInfoForRenaming(String physicalid, String newName, String format) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("physicalid", physicalid);
            info.put("newName", newName);
            info.put("format", format);
            return info;
        }

        @Override
        public Object buildAuthoringStreamInfoForRenaming(com.lanvebex.platform.model.itf.nav.INavBusObject object, String newName, String format) {
            return buildAuthoringStreamInfoForRenaming(((IOxIdentifiable) object).getOxid().getPhysicalid(), newName, format);
        }
    }

    private static final IStreamRenamingInfosBuilder BUILDER = new Builder();

    private static final IStreamRenameServices RENAME = (context, infos) -> LOG.info("stand-in: rename of streams {} (no files in the store)", infos);

    public static com.lanvebex.platform.model.itf.IStreamRenameServices getStreamRenameServices() {
        return RENAME;
    }

    public static com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder getStreamRenamingInfosBuilder() {
        return BUILDER;
    }
}
