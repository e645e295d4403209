/*
 * Gives RouteContentPromotion an empty promoteRouteContent, so a subclass that does not override
 * it does nothing and throws nothing.
 */
package com.lanvebex.lifecycle.interfaces;

import com.matrixone.apps.framework.lifecycle.RouteContentPromotion;

import matrix.db.Context;

public abstract class RouteChangeMaturityAdapter implements RouteContentPromotion {

	public void promoteRouteContent(Context context, String targetState, String routeID, String objectId)
			throws Exception {
		
		// No default implementation
	}
}
