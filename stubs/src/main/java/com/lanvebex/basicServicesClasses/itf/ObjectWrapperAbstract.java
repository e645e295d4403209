// Stand-in for the platform's com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.itf;

public class ObjectWrapperAbstract {
    public ObjectWrapperAbstract(java.lang.String a0) {}
    public java.util.List<java.lang.String> getAttribute(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: ObjectWrapperAbstract.getAttribute"); }
}
