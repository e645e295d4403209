// Stand-in for the platform's com.matrixone.apps.common.util.SubscriptionUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.common.util;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Store;

/**
 * Subscriptions of the store: the object's "Publish Subscribe" connection leads to its subscription object, whose
 * "Subscribed Person" connections lead to Person objects, for the events named by the attribute "Event Type" of
 * the connection (empty: every event).
 */
public class SubscriptionUtil {
    static final String PUBLISH_SUBSCRIBE = "Publish Subscribe";
    static final String RELATIONSHIP = "Subscribed Person";
    static final String ATTRIBUTE_EVENT = "Event Type";

    private static Store.Obj obj(String id) throws FrameworkException {
        Store.Obj o = Store.get().obj(id);
        if (o == null) {
            throw new FrameworkException("Business object '" + id + "' does not exist");
        }
        return o;
    }

    /** The names of the persons subscribed to this event on the object. */
    public static StringList getSubscribersListByObject(Context context, String objectId, String event, boolean includeParents, String kind) throws FrameworkException {
        Store s = Store.get();
        StringList l = new StringList();
        for (Store.Rel ps : s.relsFrom(obj(objectId))) {
            Store.Obj holder = PUBLISH_SUBSCRIBE.equals(ps.type) ? s.obj(ps.to) : null;
            if (holder == null) continue;
            for (Store.Rel r : s.relsFrom(holder)) {
                Store.Obj p = s.obj(r.to);
                String ev = r.attributes.getOrDefault(ATTRIBUTE_EVENT, "");
                if (RELATIONSHIP.equals(r.type) && p != null && (ev.isEmpty() || ev.equals(event)) && !l.contains(p.name)) {
                    l.add(p.name);
                }
            }
        }
        return l;
    }

    /** Gives the new revision the subscriptions of the earlier one (a connection to the same subscription object). */
    public static void propagateObjectSubscriptionsOnRevise(Context context, String oldId, String newId, String type) throws FrameworkException {
        Store s = Store.get();
        Store.Obj from = obj(oldId), to = obj(newId);
        for (Store.Rel r : s.relsFrom(from)) {
            Store.Obj holder = s.obj(r.to);
            if (PUBLISH_SUBSCRIBE.equals(r.type) && holder != null && s.relsFrom(to).stream().noneMatch(x -> x.type.equals(r.type) && x.to.equals(r.to))) {
                s.connect(PUBLISH_SUBSCRIBE, to, holder);
            }
        }
    }
}
