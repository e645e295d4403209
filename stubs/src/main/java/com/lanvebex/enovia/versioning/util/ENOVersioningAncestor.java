// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningAncestor: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningAncestor {
    public java.lang.String getAncestorPhyId() { throw new UnsupportedOperationException("stand-in: ENOVersioningAncestor.getAncestorPhyId"); }
    public com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType getType() { throw new UnsupportedOperationException("stand-in: ENOVersioningAncestor.getType"); }
}
