package com.lanvebex.lifecycle.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.matrixone.apps.framework.lifecycle.RouteContentPromotion;

import matrix.db.BusinessObject;
import matrix.db.Context;
import standin.Store;

/** J30: when its route completes, the platform has the route content promoted by the product's implementation. */
class MaturityRouteContentTest {

	private static final String ROUTED = "A0000000000000000000000000000101";

	@Test
	void completedRoutePromotesItsContent() throws Exception {
		Store.reload();
		Context context = new Context();
		new BusinessObject("A0000000000000000000000000000102").promote(context); // the route: In Process -> Complete
		RouteContentPromotion promotion = (RouteContentPromotion) Class
				.forName("com.lanvebex.lifecycle.implementations.LifecycleServices_ChangeMaturity_Routes")
				.getDeclaredConstructor().newInstance();
		promotion.promoteRouteContent(context, ROUTED, "IN_WORK", "FROZEN");
		assertEquals("Complete", Store.get().obj("A0000000000000000000000000000102").current);
		assertEquals("FROZEN", Store.get().obj(ROUTED).current);
	}
}
