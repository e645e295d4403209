// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.LifeCycleUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import java.util.List;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;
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
            for (Store.Obj route : routed(o, true)) {
                if (!STATE_COMPLETE.equals(route.current) && baseStateIs(route, targetState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A route promoted into the last state of its policy has its content promoted: the RouteContentPromotion class
     * the data file names is called for each object of the route, from its state to the route's base state.
     */
    public static void routeCompleted(Context context, Store.Obj route) throws MatrixException {
        Store s = Store.get();
        Store.PolicyDef p = s.policies.get(route.policy);
        if (s.routeContentPromotion == null || !s.isKindOf(route.type, TYPE_ROUTE) || p == null || p.index(route.current) != p.states.size() - 1) {
            return;
        }
        try {
            RouteContentPromotion promotion = (RouteContentPromotion) Class.forName(s.routeContentPromotion).getDeclaredConstructor().newInstance();
            for (Store.Obj o : routed(route, false)) {
                promotion.promoteRouteContent(context, o.physicalid, o.current, baseState(route));
            }
        } catch (Exception e) {
            throw new MatrixException("route content promotion " + s.routeContentPromotion + " failed: " + e);
        }
    }

    /** The objects at the other end of the object's "Object Route" connections that are routes (or are not). */
    static java.util.List<Store.Obj> routed(Store.Obj o, boolean routes) {
        Store s = Store.get();
        java.util.List<Store.Obj> l = new java.util.ArrayList<>();
        for (Store.Rel r : s.relsFrom(o)) {
            add(l, s, r, r.to, routes);
        }
        for (Store.Rel r : s.relsTo(o)) {
            add(l, s, r, r.from, routes);
        }
        return l;
    }

    private static void add(java.util.List<Store.Obj> l, Store s, Store.Rel r, String otherId, boolean route) {
        Store.Obj other = s.obj(otherId);
        if (other != null && s.isKindOf(r.type, RELATIONSHIP_OBJECT_ROUTE) && s.isKindOf(other.type, TYPE_ROUTE) == route) {
            l.add(other);
        }
    }

    /** The state the route's base state names ("state_X" or "X"). */
    static String baseState(Store.Obj route) {
        String base = route.attributes.getOrDefault(ATTRIBUTE_ROUTE_BASE_STATE, "");
        return base.startsWith("state_") ? base.substring(6) : base;
    }

    static boolean baseStateIs(Store.Obj route, String state) {
        return baseState(route).equals(state);
    }
}
