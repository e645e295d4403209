// Stand-in for the platform's com.lanvebex.cv.query.fetch.CVFetch: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.fetch;

import com.lanvebex.cv.query.CVIndex;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import standin.Store;

/** Fetches the asked index names of the asked resources (physical ids) from the store: one hit per resource found. */
public class CVFetch {
    private final matrix.db.Context context;

    public CVFetch(matrix.db.Context context) { this.context = context; }

    public com.lanvebex.cv.query.fetch.CVFetchResult_IMPLIED run(com.lanvebex.federated_search.fetch_utils.FetchQueryParam query) {
        CVFetchResult_IMPLIED result = new CVFetchResult_IMPLIED();
        for (String pid : query.resourceIds()) {
            Store.Obj o = Store.get().obj(pid);
            if (o == null) continue;
            JSONHit hit = new JSONHit();
            hit.attributes.add(new JSONHit.HitAttribute("resourceid", o.physicalid, "string"));
            for (String n : query.selectPredicates()) {
                String v = CVIndex.value(context, o, n);
                if (v != null) hit.attributes.add(new JSONHit.HitAttribute(n, v, "string"));
            }
            result.results.add(hit);
        }
        return result;
    }
}
