// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

public class I3DXCloneReviseOutput {
    public com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput.Kind getKind() { throw new UnsupportedOperationException("stand-in: I3DXCloneReviseOutput.getKind"); }
    public java.lang.String getSourcePid() { throw new UnsupportedOperationException("stand-in: I3DXCloneReviseOutput.getSourcePid"); }
    public java.lang.Object getTargetPid() { throw new UnsupportedOperationException("stand-in: I3DXCloneReviseOutput.getTargetPid"); }
    public static enum Kind {
        BUSINESS_OBJECT, RELATIONSHIP;
    }
}
