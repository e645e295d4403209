// Stand-in for the platform's com.lanvebex.platform.model.itf.DerivedOutputAttribute: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

/** A name and value of a derived output stream. */
public class DerivedOutputAttribute {

    private final String name;
    private final String value;

    public DerivedOutputAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public java.lang.String getAttributeName() {
        return name;
    }

    public java.lang.String getAttributeValue() {
        return value;
    }
}
