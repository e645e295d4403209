// Stand-in for the platform's com.lanvebex.i3dx.pno.group.GroupProxyService: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.pno.group;

public class GroupProxyService {
    public static matrix.db.BusinessObjectWithSelect getGroupByURI(matrix.db.Context a0, java.lang.String a1, matrix.util.StringList a2) { throw new UnsupportedOperationException("stand-in: GroupProxyService.getGroupByURI"); }
}
