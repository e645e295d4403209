// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

/** A business object, with its selected data, seen by the knowledge engine. */
public class LWCKweKernelObjectWrapper extends com.lanvebex.knowledge_itfs.KweInstanceAdapter {

    private final matrix.db.BusinessObjectWithSelect object;

    public LWCKweKernelObjectWrapper(matrix.db.Context context, matrix.db.BusinessObjectWithSelect object) {
        this.object = object;
    }

    @Override
    public java.lang.Object getRealObject() {
        return object;
    }
}
