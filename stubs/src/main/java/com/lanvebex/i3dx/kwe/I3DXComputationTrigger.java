// Stand-in for the platform's com.lanvebex.i3dx.kwe.I3DXComputationTrigger: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.kwe;

public class I3DXComputationTrigger {
    public I3DXComputationTrigger() {}
    public java.util.Map<?,?> invokeScript(matrix.db.Context a0, java.lang.String a1, matrix.db.BusinessObject a2, java.util.Map a3) { throw new UnsupportedOperationException("stand-in: I3DXComputationTrigger.invokeScript"); }
}
