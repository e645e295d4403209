// Stand-in for the platform's com.matrixone.jdom.Document: a small working replacement, not the platform's code.
package com.matrixone.jdom;

/** A parsed XML document (over the JDK's DOM). */
public class Document {
    private final Element root;

    public Document(org.w3c.dom.Document dom) {
        root = new Element(dom.getDocumentElement());
    }

    public Element getRootElement() {
        return root;
    }
}
