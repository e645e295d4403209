// Stand-in for the platform's com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IStreamRenamingInfosBuilder {
    java.lang.Object buildAuthoringStreamInfoForRenaming(java.lang.String physicalId, java.lang.String newName, java.lang.String suffix);
    java.lang.Object buildAuthoringStreamInfoForRenaming(com.lanvebex.platform.model.itf.nav.INavBusObject busObject, java.lang.String newName, java.lang.String suffix);
}
