// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.RouteContentPromotion: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import matrix.db.Context;

/** What the platform calls to promote the content of a route (the product implements it). */
public interface RouteContentPromotion {
    void promoteRouteContent(Context context, String targetState, String routeID, String objectId) throws Exception;
}
