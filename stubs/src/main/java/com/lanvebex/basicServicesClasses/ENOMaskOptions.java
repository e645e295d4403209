// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOMaskOptions: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

/** Options of a mask description. */
public class ENOMaskOptions {

    private final boolean flag;

    public ENOMaskOptions(boolean flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "ENOMaskOptions(" + flag + ")";
    }
}
