// Stand-in for the platform's com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Personal_Workspace: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.dmt.implementation;

/** Delete of Personal Workspace objects on the store (loaded by name by the product). */
public class LifecycleServicesItf_Personal_Workspace extends StoreDeleteServices {

    @Override
    String heldFolderType() {
        return "Workspace Vault";
    }
}
