/*
 * Extends DupInfo with the id and type name of the relationship that links this child to its
 * parent, and adds them to the JSON as "relid" and "reltype".
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

import jakarta.json.JsonObjectBuilder;

public class DupInfoChild extends DupInfo {
    public DupInfoChild(EnoviaID in_id, EnoviaID in_relId, String in_relType) {
        super(in_id);
        relId = in_relId;
        relType = in_relType;
    }

    @Override
    public JsonObjectBuilder buildJSON() {
        // Starts from the parent's fields, so the child object holds physicalid, type, attributes
        // and children plus the two relationship keys.
        JsonObjectBuilder builder = super.buildJSON();
        builder.add("relid", relId.toString());
        builder.add("reltype", relType);
        return builder;
    }

    public EnoviaID getRelId() {
        return relId;
    }

    public String getRelType() { return relType; }

    private EnoviaID relId;
    private String relType;
}
