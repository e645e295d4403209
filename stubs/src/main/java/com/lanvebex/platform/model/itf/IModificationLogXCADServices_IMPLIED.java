// Stand-in for the platform's com.lanvebex.platform.model.itf.IModificationLogXCADServices_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IModificationLogXCADServices_IMPLIED {
    void update(matrix.db.Context context, java.util.Map instances, java.lang.String attribute, java.lang.Object oldValue, java.lang.Object newValue);
}
