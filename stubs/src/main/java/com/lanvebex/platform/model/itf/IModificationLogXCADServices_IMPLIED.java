// Stand-in for the platform's com.lanvebex.platform.model.itf.IModificationLogXCADServices_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IModificationLogXCADServices_IMPLIED {
    void update(matrix.db.Context a0, java.util.Map a1, java.lang.String a2, java.lang.Object a3, java.lang.Object a4);
}
