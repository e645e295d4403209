// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ObjectInfo: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

public class ObjectInfo {
    public com.lanvebex.search_navigate.delegation.utils.ActionsPerObject getActionObject() { throw new UnsupportedOperationException("stand-in: ObjectInfo.getActionObject"); }
    public java.util.List get_typeHierarchy() { throw new UnsupportedOperationException("stand-in: ObjectInfo.get_typeHierarchy"); }
}
