// Stand-in for the platform's com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.entity;

public class PLMxReferenceEntity extends com.lanvebex.vplm.modeler.entity.PLMxEntityDef {

    public PLMxReferenceEntity(String plmIdentifier, java.util.Map<String, String> attributes) {
        super(plmIdentifier, attributes);
    }
}
