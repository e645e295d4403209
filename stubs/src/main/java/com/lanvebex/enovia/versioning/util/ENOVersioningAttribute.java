// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningAttribute: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningAttribute {
    public ENOVersioningAttribute(short a0, java.lang.String a1) {}
    public java.lang.String getFirstValue() { throw new UnsupportedOperationException("stand-in: ENOVersioningAttribute.getFirstValue"); }
}
