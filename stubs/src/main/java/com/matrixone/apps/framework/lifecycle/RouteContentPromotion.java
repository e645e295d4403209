// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.RouteContentPromotion: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import matrix.db.Context;

/** What the platform calls, for each object of a route that completes, to promote it (the product implements it). */
public interface RouteContentPromotion {
    void promoteRouteContent(Context context, String pid, String fromState, String toState) throws Exception;
}
