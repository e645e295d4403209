// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ObjectInfo: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

/** An object of the search result: its type hierarchy (its type, then its ancestors) and the actions on it. */
public class ObjectInfo {
    private final String physicalId;
    private final List<String> typeHierarchy = new ArrayList<>();
    private final ActionsPerObject actions = new ActionsPerObject();

    /** The object of this physical id (or id) in the store; an object not found has an empty type hierarchy. */
    public ObjectInfo(String physicalId) {
        this.physicalId = physicalId;
        Store s = Store.get();
        Store.Obj o = s.obj(physicalId);
        for (String t = o == null ? null : o.type; t != null; t = s.types.containsKey(t) ? s.types.get(t).parent : null)
            typeHierarchy.add(t);
    }

    public com.lanvebex.search_navigate.delegation.utils.ActionsPerObject getActionObject() { return actions; }

    public java.util.List get_typeHierarchy() { return typeHierarchy; }

    public String getPhysicalId() { return physicalId; }
}
