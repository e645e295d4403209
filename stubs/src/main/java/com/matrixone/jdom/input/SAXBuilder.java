// Stand-in for the platform's com.matrixone.jdom.input.SAXBuilder: a small working replacement, not the platform's code.
package com.matrixone.jdom.input;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import com.matrixone.jdom.Document;

/** Parses XML text with the JDK's parser, with the parser features set on it. */
public class SAXBuilder {
    private final Map<String, Boolean> features = new LinkedHashMap<>();

    public SAXBuilder() {
    }

    public Document build(StringReader reader) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            for (Map.Entry<String, Boolean> e : features.entrySet()) {
                f.setFeature(e.getKey(), e.getValue());
            }
            f.setExpandEntityReferences(false);
            return new Document(f.newDocumentBuilder().parse(new InputSource(reader)));
        } catch (Exception e) {
            throw new IllegalArgumentException("XML not readable: " + e.getMessage(), e);
        }
    }

    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }
}
