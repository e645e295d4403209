// Stand-in for the platform's com.matrixone.vplm.LifecycleTopology: a small working replacement, not the platform's code.
package com.matrixone.vplm;

import java.util.ArrayList;
import java.util.List;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;
import standin.Store;

/**
 * The customized lifecycles of the store's policies: a policy belongs to a lifecycle family when its property
 * "LifecycleFamily" names one; its transitions are the signatures of its states (name, display name from the
 * framework strings "emxFramework.Transition.<name>" or the name).
 */
public class LifecycleTopology {
    public static class LifecycleCustoHandler {
        public LifecycleCustoHandler(Context context) {
        }

        public String getFamilyIDFromPolicy(String policy) {
            Store.PolicyDef p = Store.get().policies.get(policy);
            return p == null ? "" : p.properties.getOrDefault("LifecycleFamily", "");
        }

        public TransitionCustoExchange[] getTransitions(Context context, String policy) {
            List<TransitionCustoExchange> l = new ArrayList<>();
            Store.PolicyDef p = Store.get().policies.get(policy);
            if (p != null) {
                for (Store.StateDef st : p.states) {
                    for (Store.Signature sg : st.signatures) {
                        String key = "emxFramework.Transition." + sg.name.replace(' ', '_');
                        String nls = EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", context == null ? null : context.getLocale(), key);
                        l.add(new TransitionCustoExchange(sg.name, key.equals(nls) ? sg.name : nls));
                    }
                }
            }
            return l.toArray(new TransitionCustoExchange[0]);
        }
    }

    public static class TransitionCustoExchange {
        private final String name;
        private final String nlsName;

        TransitionCustoExchange(String name, String nlsName) {
            this.name = name;
            this.nlsName = nlsName;
        }

        public String getTransitionNLSName() {
            return nlsName;
        }

        public String getTransitionName() {
            return name;
        }
    }
}
