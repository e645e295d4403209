// Stand-in for the platform's com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken: a small working replacement, not the platform's code.
package com.lanvebex.enovia.e6wv2.foundation.jaxb;

/** A CSRF token: its name and the value the client sent. */
public class CSRFToken {

    private String name;
    private String value;

    public CSRFToken() {}

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
