// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

/** An object to duplicate: its id or physical id. */
public class I3DXCloneReviseBoInput {

    private final String id;

    public I3DXCloneReviseBoInput(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
