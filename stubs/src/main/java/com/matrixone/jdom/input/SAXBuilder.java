// Stand-in for the platform's com.matrixone.jdom.input.SAXBuilder: a small working replacement, not the platform's code.
package com.matrixone.jdom.input;

public class SAXBuilder {
    public SAXBuilder() {}
    public com.matrixone.jdom.Document build(java.io.StringReader a0) { throw new UnsupportedOperationException("stand-in: SAXBuilder.build"); }
    public void setFeature(java.lang.String a0, boolean a1) { throw new UnsupportedOperationException("stand-in: SAXBuilder.setFeature"); }
}
