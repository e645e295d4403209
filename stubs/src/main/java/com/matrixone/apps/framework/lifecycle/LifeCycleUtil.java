// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.LifeCycleUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import java.util.List;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import standin.Store;

public class LifeCycleUtil {
    static final String TYPE_ROUTE = "Route";
    static final String RELATIONSHIP_OBJECT_ROUTE = "Object Route";
    static final String ATTRIBUTE_ROUTE_BASE_STATE = "Route Base State";
    static final String STATE_COMPLETE = "Complete";

    /** True when one of the objects has a route (a Route connected by "Object Route") for that state that is not Complete. */
    public static boolean hasIncompleteRoutes(Context context, List ids, String targetState) throws FrameworkException {
        Store s = Store.get();
        for (Object id : ids) {
            Store.Obj o = s.obj(String.valueOf(id));
            if (o == null) {
                throw new FrameworkException("Business object '" + id + "' does not exist");
            }
            for (Store.Obj route : routes(o)) {
                if (!STATE_COMPLETE.equals(route.current) && baseStateIs(route, targetState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The routes of an object: objects of type Route at the other end of its "Object Route" connections. */
    static java.util.List<Store.Obj> routes(Store.Obj o) {
        Store s = Store.get();
        java.util.List<Store.Obj> l = new java.util.ArrayList<>();
        for (Store.Rel r : s.relsFrom(o)) {
            add(l, s, r, r.to);
        }
        for (Store.Rel r : s.relsTo(o)) {
            add(l, s, r, r.from);
        }
        return l;
    }

    private static void add(java.util.List<Store.Obj> l, Store s, Store.Rel r, String otherId) {
        Store.Obj other = s.obj(otherId);
        if (other != null && s.isKindOf(r.type, RELATIONSHIP_OBJECT_ROUTE) && s.isKindOf(other.type, TYPE_ROUTE)) {
            l.add(other);
        }
    }

    /** The route's base state (on the route or on its connection) names the state ("state_X" or "X"). */
    static boolean baseStateIs(Store.Obj route, String state) {
        String base = route.attributes.getOrDefault(ATTRIBUTE_ROUTE_BASE_STATE, "");
        if (base.startsWith("state_")) {
            base = base.substring(6);
        }
        return base.equals(state);
    }
}
