// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXDeleteInput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

/** One object to delete: its id or physical id. */
public class I3DXDeleteInput {

    private final String id;

    public I3DXDeleteInput(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
