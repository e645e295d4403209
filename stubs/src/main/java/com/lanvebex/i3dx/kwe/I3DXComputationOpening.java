// Stand-in for the platform's com.lanvebex.i3dx.kwe.I3DXComputationOpening: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.kwe;

/** Knowledge openings: the stand-in deploys no rules, so no opening is ever found. */
public class I3DXComputationOpening {

    public I3DXComputationOpening() {}

    public boolean hasOpening(matrix.db.Context context, java.lang.String opening, matrix.db.BusinessObject object) {
        return false;
    }
}
