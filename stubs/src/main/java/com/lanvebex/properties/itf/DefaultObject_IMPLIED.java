// Stand-in for the platform's com.lanvebex.properties.itf.DefaultObject_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.properties.itf;

public class DefaultObject_IMPLIED {
    public java.lang.Object getPhysicalId(matrix.db.Context a0) { throw new UnsupportedOperationException("stand-in: DefaultObject_IMPLIED.getPhysicalId"); }
}
