// Stand-in for the platform's com.lanvebex.platform.restServices.ModelerBase: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

public class ModelerBase {
    public ModelerBase() {}
    public java.lang.Class<?>[] getServices() { throw new UnsupportedOperationException("stand-in: ModelerBase.getServices"); }
}
