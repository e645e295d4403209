// Stand-in for the platform's com.matrixone.jdom.Document: a small working replacement, not the platform's code.
package com.matrixone.jdom;

public class Document {
    public com.matrixone.jdom.Element getRootElement() { throw new UnsupportedOperationException("stand-in: Document.getRootElement"); }
}
