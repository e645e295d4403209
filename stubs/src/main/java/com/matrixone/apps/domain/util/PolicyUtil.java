// Stand-in for the platform's com.matrixone.apps.domain.util.PolicyUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import standin.Store;

public class PolicyUtil {
    /**
     * Compares the object's current state with the named state of its policy (comparison 0: the object is in
     * that state, the only comparison the product asks).
     */
    public static boolean checkState(Context context, String objectId, String state, int comparison) throws FrameworkException {
        Store s = Store.get();
        Store.Obj o = s.obj(objectId);
        if (o == null) {
            throw new FrameworkException("Business object '" + objectId + "' does not exist");
        }
        Store.PolicyDef p = s.policies.get(o.policy);
        if (p == null) {
            throw new FrameworkException("Policy '" + o.policy + "' does not exist");
        }
        int target = p.index(state);
        if (target < 0) {
            throw new FrameworkException("State '" + state + "' is not in policy '" + o.policy + "'");
        }
        int current = p.index(o.current);
        if (comparison != 0) {
            throw new FrameworkException("Unknown state comparison " + comparison);
        }
        return current == target;
    }
}
