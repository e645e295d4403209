// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXDeleteOptions: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

public class I3DXDeleteOptions {

    private boolean forceLastVersionDeletion;

    public I3DXDeleteOptions() {}

    public void setForceLastVersionDeletion(boolean force) {
        this.forceLastVersionDeletion = force;
    }
}
