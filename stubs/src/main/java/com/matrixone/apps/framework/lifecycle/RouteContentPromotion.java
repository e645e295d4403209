// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.RouteContentPromotion: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

public interface RouteContentPromotion {
}
