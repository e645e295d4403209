// Stand-in for the platform's com.lanvebex.properties.itf.ENONavigateResultItf: a small working replacement, not the platform's code.
package com.lanvebex.properties.itf;

public interface ENONavigateResultItf {
    com.lanvebex.properties.itf.DefaultObject_IMPLIED getDefaultObject();
}
