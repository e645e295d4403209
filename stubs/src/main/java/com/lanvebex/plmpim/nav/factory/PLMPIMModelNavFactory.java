// Stand-in for the platform's com.lanvebex.plmpim.nav.factory.PLMPIMModelNavFactory: a small working replacement, not the platform's code.
package com.lanvebex.plmpim.nav.factory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store;

public class PLMPIMModelNavFactory {
    /**
     * The navigation on the store: the elements of a simulation or metric are the objects its connections
     * lead to, kept when their type derives from one of the asked kinds; answered as {source physical id:
     * [element physical ids]} (empty when the source is not found).
     */
    public static com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer getIPLMPIMModelNavOnServer() {
        return new com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer() {
            public Map<String, List<String>> getElementsFromMetric(matrix.db.Context context, String id, java.util.EnumSet kinds) { return elements(id, kinds); }

            public Map<String, List<String>> getElementsFromSimu(matrix.db.Context context, String id, java.util.EnumSet kinds) { return elements(id, kinds); }
        };
    }

    private static Map<String, List<String>> elements(String id, java.util.EnumSet<?> kinds) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        Store s = Store.get();
        Store.Obj source = s.obj(id);
        if (source == null) return m;
        List<String> l = new ArrayList<>();
        for (Store.Rel r : s.relsFrom(source)) {
            Store.Obj o = s.obj(r.to);
            if (o == null || l.contains(o.physicalid) || kinds == null) continue;
            for (Object k : kinds) if (s.isKindOf(o.type, k.toString())) { l.add(o.physicalid); break; }
        }
        m.put(source.physicalid, l);
        return m;
    }
}
