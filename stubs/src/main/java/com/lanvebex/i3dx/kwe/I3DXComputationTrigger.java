// Stand-in for the platform's com.lanvebex.i3dx.kwe.I3DXComputationTrigger: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.kwe;

/** Knowledge scripts: the stand-in deploys no rules, so a script computes nothing and answers no results. */
public class I3DXComputationTrigger {

    public I3DXComputationTrigger() {}

    public java.util.Map<?, ?> invokeScript(matrix.db.Context context, java.lang.String script, matrix.db.BusinessObject object, java.util.Map parameters) {
        return new java.util.HashMap<>();
    }
}
