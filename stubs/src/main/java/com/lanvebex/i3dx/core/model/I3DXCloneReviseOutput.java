// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

/** One duplicated object or connection: the source's and the copy's physical ids. */
public class I3DXCloneReviseOutput {

    public static enum Kind {
        BUSINESS_OBJECT, RELATIONSHIP;
    }

    private final Kind kind;
    private final String sourcePid, targetPid;

    public I3DXCloneReviseOutput(Kind kind, String sourcePid, String targetPid) {
        this.kind = kind;
        this.sourcePid = sourcePid;
        this.targetPid = targetPid;
    }

    public com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput.Kind getKind() {
        return kind;
    }

    public java.lang.String getSourcePid() {
        return sourcePid;
    }

    public java.lang.String getTargetPid() {
        return targetPid;
    }
}
