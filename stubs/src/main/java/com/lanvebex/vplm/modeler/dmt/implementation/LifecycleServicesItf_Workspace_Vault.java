// Stand-in for the platform's com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Workspace_Vault: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.dmt.implementation;

/** Delete of Workspace Vault objects on the store (loaded by name by the product). */
public class LifecycleServicesItf_Workspace_Vault extends StoreDeleteServices {

    @Override
    String heldFolderType() {
        return "Workspace Vault";
    }
}
