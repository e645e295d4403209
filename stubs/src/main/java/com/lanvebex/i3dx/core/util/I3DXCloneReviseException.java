// Stand-in for the platform's com.lanvebex.i3dx.core.util.I3DXCloneReviseException: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.util;

public class I3DXCloneReviseException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;
    private final String category;

    public I3DXCloneReviseException(String category, String message) {
        super(message);
        this.category = category;
    }

    public java.lang.String getCategory() {
        return category;
    }
}
