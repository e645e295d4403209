/*
 * Builds PLMxEntityDef entities from one pid or from an array of pids.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

public interface IPLMObjectUtils {
    PLMxEntityDef createPLMEntityFromPid(String pid) throws Exception;
    PLMxEntityDef[] createPLMEntitiesFromPids(String[] lst) throws Exception;
}
