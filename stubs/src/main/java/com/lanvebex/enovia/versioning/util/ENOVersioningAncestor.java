// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningAncestor: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

/** An ancestor of a version and the meaning of the link to it. */
public class ENOVersioningAncestor {

    private final String ancestorPhyId;
    private final ENOVersioningSemanticRelationType type;

    public ENOVersioningAncestor(String ancestorPhyId, ENOVersioningSemanticRelationType type) {
        this.ancestorPhyId = ancestorPhyId;
        this.type = type;
    }

    public java.lang.String getAncestorPhyId() {
        return ancestorPhyId;
    }

    public com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType getType() {
        return type;
    }

    @Override
    public String toString() {
        return ancestorPhyId + "(" + type + ")";
    }
}
