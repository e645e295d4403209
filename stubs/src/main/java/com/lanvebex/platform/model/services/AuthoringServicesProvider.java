// Stand-in for the platform's com.lanvebex.platform.model.services.AuthoringServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

import java.util.LinkedHashMap;

import com.lanvebex.platform.model.itf.IMappingXCADCustomDataServices;
import com.lanvebex.platform.model.itf.IMappingXCADServices;
import com.lanvebex.platform.model.itf.IModificationLogXCADServices_IMPLIED;

/** XCAD authoring data lives in files, which the store does not hold: no custom data; writes are logged. */
public class AuthoringServicesProvider {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AuthoringServicesProvider.class);

    private static final IMappingXCADCustomDataServices CUSTOM_DATA = (context, objects) -> new LinkedHashMap<>();

    private static final IMappingXCADServices MAPPING = (context, a, b, c, fileName, origin) ->
            LOG.info("stand-in: XCAD identifier {} ({}) not written: no files in the store", fileName, origin);

    private static final IModificationLogXCADServices_IMPLIED MODIFICATION_LOG = (context, instances, a, b, c) ->
            LOG.info("stand-in: XCAD modification log of {} instances not written: no files in the store", instances == null ? 0 : instances.size());

    public static com.lanvebex.platform.model.itf.IMappingXCADCustomDataServices getMappingXCADCustomDataServices() {
        return CUSTOM_DATA;
    }

    public static com.lanvebex.platform.model.itf.IMappingXCADServices getMappingXCADServices() {
        return MAPPING;
    }

    public static com.lanvebex.platform.model.itf.IModificationLogXCADServices_IMPLIED getModificationLogXCADServices() throws com.lanvebex.platform.model.CommonWebException, matrix.util.MatrixException {
        return MODIFICATION_LOG;
    }
}
