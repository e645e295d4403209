// Stand-in for the platform's com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.entity;

public class PLMxRepresentationEntity extends com.lanvebex.vplm.modeler.entity.PLMxEntityDef {

    public PLMxRepresentationEntity(String plmIdentifier, java.util.Map<String, String> attributes) {
        super(plmIdentifier, attributes);
    }
}
