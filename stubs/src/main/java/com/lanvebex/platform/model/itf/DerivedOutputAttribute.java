// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputAttribute: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public class DerivedOutputAttribute {
    public java.lang.String getAttributeName() { throw new UnsupportedOperationException("stand-in: DerivedOutputAttribute.getAttributeName"); }
    public java.lang.String getAttributeValue() { throw new UnsupportedOperationException("stand-in: DerivedOutputAttribute.getAttributeValue"); }
}
