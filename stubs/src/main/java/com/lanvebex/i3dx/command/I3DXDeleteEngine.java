// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDeleteEngine: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

public class I3DXDeleteEngine {
    public static com.lanvebex.i3dx.core.model.I3DXDeleteOutputs executeDelete(matrix.db.Context a0, java.util.ArrayList a1, com.lanvebex.i3dx.core.model.I3DXDeleteOptions a2) { throw new UnsupportedOperationException("stand-in: I3DXDeleteEngine.executeDelete"); }
}
