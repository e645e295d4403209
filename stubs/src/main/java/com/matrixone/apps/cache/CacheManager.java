// Stand-in for the platform's com.matrixone.apps.cache.CacheManager: a small working replacement, not the platform's code.
package com.matrixone.apps.cache;

import java.util.ArrayList;
import java.util.List;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import standin.Store;

/** Values computed from the schema of the store (no real caching needed in memory). */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() throws FrameworkException {
        return INSTANCE;
    }

    /** HIDDEN_STATES, {policy}: the states of the policy whose property "hidden" is "true". */
    public Object getValue(Context context, Object entity, String[] keys) throws FrameworkException {
        if (entity == _entityNames.HIDDEN_STATES) {
            List<String> hidden = new ArrayList<>();
            Store.PolicyDef p = keys == null || keys.length == 0 ? null : Store.get().policies.get(keys[0]);
            if (p != null) {
                for (Store.StateDef st : p.states) {
                    if ("true".equalsIgnoreCase(st.properties.get("hidden"))) {
                        hidden.add(st.name);
                    }
                }
            }
            return hidden;
        }
        throw new FrameworkException("CacheManager: no value for " + entity);
    }

    public static enum _entityNames {
        HIDDEN_STATES;
    }
}
