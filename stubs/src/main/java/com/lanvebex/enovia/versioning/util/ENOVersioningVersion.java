// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningVersion: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

import java.util.List;

/** A version of a family: its id, revision code, maturity, and its ancestors (primary and minor ones). */
public class ENOVersioningVersion {

    private final String physicalId, code, maturity;
    private final List<ENOVersioningAncestor> primary, secondary;

    public ENOVersioningVersion(String physicalId, String code, String maturity, List<ENOVersioningAncestor> primary, List<ENOVersioningAncestor> secondary) {
        this.physicalId = physicalId;
        this.code = code;
        this.maturity = maturity;
        this.primary = primary;
        this.secondary = secondary;
    }

    public java.lang.String getPhysicalId() {
        return physicalId;
    }

    public java.lang.String getCode() {
        return code;
    }

    public java.lang.String getMaturity() {
        return maturity;
    }

    public java.util.List getPrimaryVersionGraph() {
        return primary;
    }

    public java.util.List getSecondaryVersionGraph() {
        return secondary;
    }
}
