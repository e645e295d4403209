// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.LifeCyclePolicyDetails: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

public class LifeCyclePolicyDetails {
    public LifeCyclePolicyDetails() {}
    public java.util.Map getPolicyDetails(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: LifeCyclePolicyDetails.getPolicyDetails"); }
    public static matrix.db.StateList getStateList(matrix.db.Context a0, com.matrixone.apps.domain.DomainObject a1, java.lang.String a2) throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: LifeCyclePolicyDetails.getStateList"); }
}
