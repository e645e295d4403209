// Stand-in for the platform's com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IStreamRenamingInfosBuilder {
    java.lang.Object buildAuthoringStreamInfoForRenaming(java.lang.String a0, java.lang.String a1, java.lang.String a2);
    java.lang.Object buildAuthoringStreamInfoForRenaming(com.lanvebex.platform.model.itf.nav.INavBusObject a0, java.lang.String a1, java.lang.String a2);
}
