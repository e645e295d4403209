// Stand-in for the platform's com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.itf;

/** An object handed to the resources services: its type, and its attributes as the subclass reads them. */
public abstract class ObjectWrapperAbstract {

    private final String type;

    public ObjectWrapperAbstract(java.lang.String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public abstract java.util.List<java.lang.String> getAttribute(java.lang.String name);
}
