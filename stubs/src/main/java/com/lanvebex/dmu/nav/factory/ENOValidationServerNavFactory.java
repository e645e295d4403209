// Stand-in for the platform's com.lanvebex.dmu.nav.factory.ENOValidationServerNavFactory: a small working replacement, not the platform's code.
package com.lanvebex.dmu.nav.factory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav;

import standin.Store;

public class ENOValidationServerNavFactory {
    /**
     * The navigation on the store: the elements of a review are the objects its connections lead to, kept
     * when their type derives from one of the asked kinds; answered as {review physical id: [element
     * physical ids]} (empty when the review is not found).
     */
    public static com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav getIENOValidationServerNav() {
        return (context, reviewId, kinds) -> {
            Map<String, List<String>> m = new LinkedHashMap<>();
            Store s = Store.get();
            Store.Obj review = s.obj(reviewId);
            if (review == null) return m;
            List<String> elements = new ArrayList<>();
            for (Store.Rel r : s.relsFrom(review)) {
                Store.Obj o = s.obj(r.to);
                if (o == null || elements.contains(o.physicalid)) continue;
                for (Object k : kinds == null ? EnumSet.noneOf(IENOValidationServerNav.TYPES.class) : kinds)
                    if (s.isKindOf(o.type, k.toString())) { elements.add(o.physicalid); break; }
            }
            m.put(review.physicalid, elements);
            return m;
        };
    }
}
