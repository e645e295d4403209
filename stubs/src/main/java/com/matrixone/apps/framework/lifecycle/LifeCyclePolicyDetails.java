// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.LifeCyclePolicyDetails: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.StateList;
import matrix.util.MatrixException;
import standin.Store;

public class LifeCyclePolicyDetails {
    public LifeCyclePolicyDetails() {
    }

    /**
     * The states of the object's policy: "STATEDETAILS" is the list of InfoState (with whether a route of the
     * object, not Complete, has the next state as base state), "POLICY" the policy name, "CURRENT" the state.
     */
    public Map getPolicyDetails(Context context, String objectId, String adHocRouteName, String locale) throws FrameworkException {
        Store s = Store.get();
        Store.Obj o = s.obj(objectId);
        if (o == null) {
            throw new FrameworkException("Business object '" + objectId + "' does not exist");
        }
        Store.PolicyDef p = s.policies.get(o.policy);
        List<Store.Obj> routes = LifeCycleUtil.routed(o, true);
        ArrayList<InfoState> states = new ArrayList<>();
        if (p != null) {
            for (int i = 0; i < p.states.size(); i++) {
                boolean hasRoute = false;
                if (i + 1 < p.states.size()) {
                    String next = p.states.get(i + 1).name;
                    for (Store.Obj r : routes) {
                        hasRoute |= !LifeCycleUtil.STATE_COMPLETE.equals(r.current) && LifeCycleUtil.baseStateIs(r, next);
                    }
                }
                states.add(new InfoState(p.states.get(i).name, hasRoute));
            }
        }
        Map<String, Object> m = new HashMap<>();
        m.put("STATEDETAILS", states);
        m.put("POLICY", o.policy);
        m.put("CURRENT", o.current);
        return m;
    }

    /** The states of the object's policy (the kernel's state list of the object). */
    public static StateList getStateList(Context context, DomainObject object, String policy) throws FrameworkException {
        try {
            return object.getStates(context);
        } catch (MatrixException e) {
            throw e instanceof FrameworkException ? (FrameworkException) e : new FrameworkException(e);
        }
    }
}
