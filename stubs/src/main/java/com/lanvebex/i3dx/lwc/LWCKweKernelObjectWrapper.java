// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

public class LWCKweKernelObjectWrapper extends com.lanvebex.knowledge_itfs.KweInstanceAdapter {
    public LWCKweKernelObjectWrapper(matrix.db.Context a0, matrix.db.BusinessObjectWithSelect a1) {}
}
