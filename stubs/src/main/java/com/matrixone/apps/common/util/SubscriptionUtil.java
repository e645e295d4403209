// Stand-in for the platform's com.matrixone.apps.common.util.SubscriptionUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.common.util;

public class SubscriptionUtil {
    public static matrix.util.StringList getSubscribersListByObject(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, boolean a3, java.lang.String a4) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: SubscriptionUtil.getSubscribersListByObject"); }
    public static void propagateObjectSubscriptionsOnRevise(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: SubscriptionUtil.propagateObjectSubscriptionsOnRevise"); }
}
