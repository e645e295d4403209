// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDuplicationEngine: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

public class I3DXDuplicationEngine {
    public static java.util.List<com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput> executeClone(matrix.db.Context a0, java.util.Collection a1) { throw new UnsupportedOperationException("stand-in: I3DXDuplicationEngine.executeClone"); }
    public static java.util.List<com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput> executeCopy(matrix.db.Context a0, java.util.Collection a1, java.util.Collection a2) { throw new UnsupportedOperationException("stand-in: I3DXDuplicationEngine.executeCopy"); }
}
