// Stand-in for the platform's com.lanvebex.platform.model.Oxid: a small working replacement, not the platform's code.
package com.lanvebex.platform.model;

public class Oxid {
    public java.lang.String getPhysicalid() { throw new UnsupportedOperationException("stand-in: Oxid.getPhysicalid"); }
    public java.lang.String getType() { throw new UnsupportedOperationException("stand-in: Oxid.getType"); }
}
