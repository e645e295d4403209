// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOMaskOptions: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

public class ENOMaskOptions {
    public ENOMaskOptions(boolean a0) {}
}
