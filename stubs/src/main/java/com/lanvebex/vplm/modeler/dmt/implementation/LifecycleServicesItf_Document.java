// Stand-in for the platform's com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Document: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.dmt.implementation;

/** Delete of Document objects on the store (loaded by name by the product). */
public class LifecycleServicesItf_Document extends StoreDeleteServices {

    @Override
    String heldFolderType() {
        return null;
    }
}
