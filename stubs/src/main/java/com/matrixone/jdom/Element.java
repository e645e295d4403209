// Stand-in for the platform's com.matrixone.jdom.Element: a small working replacement, not the platform's code.
package com.matrixone.jdom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An XML element (over the JDK's DOM). */
public class Element {
    private final org.w3c.dom.Element e;

    Element(org.w3c.dom.Element e) {
        this.e = e;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttributeValue(String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The first child element with this name, or null. */
    public Element getChild(String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName())) {
                return new Element((org.w3c.dom.Element) n);
            }
        }
        return null;
    }

    /** The trimmed text of the first child element with this name, or null. */
    public String getChildTextTrim(String name) {
        Element c = getChild(name);
        return c == null ? null : c.getTextTrim();
    }

    /** The child elements with this name (Element objects). */
    public List getChildren(String name) {
        // This is a fresh list, unlike JDOM's live one, so changing it leaves the element
        // unchanged.
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName())) {
                l.add(new Element((org.w3c.dom.Element) n));
            }
        }
        return l;
    }

    /** The element's own text (its text children, not those of child elements), trimmed. */
    public String getTextTrim() {
        StringBuilder b = new StringBuilder();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                b.append(n.getNodeValue());
            }
        }
        return b.toString().trim();
    }
}
