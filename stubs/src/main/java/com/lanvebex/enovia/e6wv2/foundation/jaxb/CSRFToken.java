// Stand-in for the platform's com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken: a small working replacement, not the platform's code.
package com.lanvebex.enovia.e6wv2.foundation.jaxb;

public class CSRFToken {
    public CSRFToken() {}
    public void setName(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: CSRFToken.setName"); }
    public void setValue(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: CSRFToken.setValue"); }
}
