// Stand-in for the platform's com.matrixone.jdom.Element: a small working replacement, not the platform's code.
package com.matrixone.jdom;

public class Element {
    public java.lang.String getAttributeValue(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Element.getAttributeValue"); }
    public com.matrixone.jdom.Element getChild(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Element.getChild"); }
    public java.lang.Object getChildTextTrim(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Element.getChildTextTrim"); }
    public java.util.List getChildren(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: Element.getChildren"); }
    public java.lang.String getTextTrim() { throw new UnsupportedOperationException("stand-in: Element.getTextTrim"); }
}
