// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXDeleteOutputs: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

import java.util.List;

/** The outcome of a delete: success, or the error tag and the objects refused. */
public class I3DXDeleteOutputs {

    private final boolean successful;
    private final String errorTag;
    private final List<String> refused;

    public I3DXDeleteOutputs(boolean successful, String errorTag, List<String> refused) {
        this.successful = successful;
        this.errorTag = errorTag;
        this.refused = refused;
    }

    public java.lang.String getErrorTag() {
        return errorTag;
    }

    public boolean isSuccessfull() {
        return successful;
    }

    @Override
    public String toString() {
        return successful ? "deleted" : errorTag + " " + refused;
    }
}
