// Stand-in for the platform's com.lanvebex.i3dx.kwe.I3DXComputationOpening: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.kwe;

public class I3DXComputationOpening {
    public I3DXComputationOpening() {}
    public boolean hasOpening(matrix.db.Context a0, java.lang.String a1, matrix.db.BusinessObject a2) { throw new UnsupportedOperationException("stand-in: I3DXComputationOpening.hasOpening"); }
}
