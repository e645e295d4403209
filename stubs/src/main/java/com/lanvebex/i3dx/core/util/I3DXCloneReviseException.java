// Stand-in for the platform's com.lanvebex.i3dx.core.util.I3DXCloneReviseException: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.util;

public class I3DXCloneReviseException extends java.lang.Exception {
    public java.lang.String getCategory() { throw new UnsupportedOperationException("stand-in: I3DXCloneReviseException.getCategory"); }
}
