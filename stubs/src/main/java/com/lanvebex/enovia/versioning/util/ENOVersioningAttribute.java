// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningAttribute: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

/** A value to set on a new version (the count says how many values; the stand-in keeps one). */
public class ENOVersioningAttribute {

    private final short count;
    private final String value;

    public ENOVersioningAttribute(short count, java.lang.String value) {
        this.count = count;
        this.value = value;
    }

    public java.lang.String getFirstValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
