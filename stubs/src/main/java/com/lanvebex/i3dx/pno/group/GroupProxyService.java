// Stand-in for the platform's com.lanvebex.i3dx.pno.group.GroupProxyService: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.pno.group;

import standin.Store;

/** User groups are business objects of type Group (or a sub type) in the store; the URI is their physical id or name. */
public class GroupProxyService {

    public static matrix.db.BusinessObjectWithSelect getGroupByURI(matrix.db.Context context, java.lang.String uri, matrix.util.StringList selects) {
        String key = uri == null ? "" : uri.startsWith("uuid:") ? uri.substring(5) : uri;
        Store store = Store.get();
        for (Store.Obj o : store.objects())
            if (store.isKindOf(o.type, "Group") && (key.equalsIgnoreCase(o.physicalid) || key.equals(o.name))) {
                try {
                    return new matrix.db.BusinessObject(o.id).select(context, selects);
                } catch (matrix.util.MatrixException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        throw new IllegalArgumentException("No user group " + uri);
    }
}
