// Stand-in for the platform's com.lanvebex.vplm.modeler.entity.PLMxEntityDef: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** An object of the store seen by a modeler: its PLM identifier (physical id) and its attributes. */
public class PLMxEntityDef {

    private final String plmIdentifier;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public PLMxEntityDef(String plmIdentifier, Map<String, String> attributes) {
        this.plmIdentifier = plmIdentifier;
        this.attributes.putAll(attributes);
    }

    public java.util.Map<java.lang.String, java.lang.Object> getAttributes() {
        return attributes;
    }

    public java.lang.String getPLMIdentifier() {
        return plmIdentifier;
    }
}
