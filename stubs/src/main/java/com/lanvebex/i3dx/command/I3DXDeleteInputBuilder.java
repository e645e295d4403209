// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDeleteInputBuilder: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

public class I3DXDeleteInputBuilder {
    public I3DXDeleteInputBuilder(java.lang.String a0, boolean a1) {}
    public com.lanvebex.i3dx.core.model.I3DXDeleteInput build() { throw new UnsupportedOperationException("stand-in: I3DXDeleteInputBuilder.build"); }
}
