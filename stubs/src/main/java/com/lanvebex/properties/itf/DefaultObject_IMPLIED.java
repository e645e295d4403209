// Stand-in for the platform's com.lanvebex.properties.itf.DefaultObject_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.properties.itf;

import standin.Store;

/** The object behind a navigation result, named by its id or physical id. */
public class DefaultObject_IMPLIED {
    private final String id;

    public DefaultObject_IMPLIED(String id) { this.id = id; }

    /** Its physical id in the store (the id given when the store does not hold it). */
    public java.lang.String getPhysicalId(matrix.db.Context context) {
        Store.Obj o = Store.get().obj(id);
        return o == null ? id : o.physicalid;
    }
}
