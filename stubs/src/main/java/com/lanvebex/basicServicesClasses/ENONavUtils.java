// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENONavUtils: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

public class ENONavUtils {
    public static enum ElementType {
        BUSINESSOBJECT;
    }
}
