// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

/** A connection to duplicate with the objects: its id or physical id. */
public class I3DXCloneReviseRelInput {

    private final String id;

    public I3DXCloneReviseRelInput(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
