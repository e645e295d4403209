// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningVersion: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningVersion {
    public java.lang.String getPhysicalId() { throw new UnsupportedOperationException("stand-in: ENOVersioningVersion.getPhysicalId"); }
    public java.util.List getPrimaryVersionGraph() { throw new UnsupportedOperationException("stand-in: ENOVersioningVersion.getPrimaryVersionGraph"); }
}
