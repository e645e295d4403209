// Stand-in for the platform's com.matrixone.apps.domain.DomainRelationship: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

import java.util.HashMap;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Select;
import standin.Store;

/** Connections of the store: connect, disconnect, move the "to" end, selects on connections. */
public class DomainRelationship extends matrix.db.Relationship implements DomainConstants {
    /** Connects the two objects with a connection of this type (isFrom: the first object is the "from" end). */
    public static void connect(Context context, String objectId, String relType, String otherId, boolean isFrom) throws FrameworkException {
        // This stub checks no connect access and fires no triggers, unlike the platform, which
        // enforces both.
        Store s = Store.get();
        Store.Obj a = s.obj(objectId), b = s.obj(otherId);
        if (a == null || b == null) {
            throw new FrameworkException("Business object '" + (a == null ? objectId : otherId) + "' does not exist");
        }
        if (relType == null || !s.relTypes.containsKey(relType)) {
            throw new FrameworkException("Relationship type '" + relType + "' does not exist");
        }
        if (isFrom) {
            s.connect(relType, a, b);
        } else {
            s.connect(relType, b, a);
        }
    }

    public static void disconnect(Context context, String relId) throws FrameworkException {
        Store s = Store.get();
        Store.Rel r = s.rel(relId);
        if (r == null) {
            throw new FrameworkException("Connection '" + relId + "' does not exist");
        }
        s.disconnect(r);
    }

    /** The selects of each connection id (an id that names no connection gives empty values). */
    public static MapList getInfo(Context context, String[] relIds, StringList selects) throws FrameworkException {
        MapList l = new MapList();
        Store s = Store.get();
        for (String id : relIds) {
            Store.Rel r = s.rel(id);
            HashMap<String, Object> m = new HashMap<>();
            if (selects != null) {
                for (String sel : selects) {
                    m.put(sel, DomainObject.value(sel, r == null ? new java.util.ArrayList<>() : Select.rel(context, r, sel)));
                }
            }
            l.add(m);
        }
        return l;
    }

    /** Moves the "to" end of the connection onto another object. */
    public static void setToObject(Context context, String relId, DomainObject to) throws FrameworkException {
        Store s = Store.get();
        Store.Rel r = s.rel(relId);
        if (r == null) {
            throw new FrameworkException("Connection '" + relId + "' does not exist");
        }
        r.to = to.getId(context);
        r.modified = Store.now();
    }
}
