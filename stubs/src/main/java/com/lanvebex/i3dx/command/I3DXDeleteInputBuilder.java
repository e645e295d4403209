// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDeleteInputBuilder: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

public class I3DXDeleteInputBuilder {

    private final String id;

    public I3DXDeleteInputBuilder(java.lang.String id, boolean flag) {
        this.id = id;
    }

    public com.lanvebex.i3dx.core.model.I3DXDeleteInput build() {
        return new com.lanvebex.i3dx.core.model.I3DXDeleteInput(id);
    }
}
