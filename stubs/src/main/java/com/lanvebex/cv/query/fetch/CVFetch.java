// Stand-in for the platform's com.lanvebex.cv.query.fetch.CVFetch: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.fetch;

public class CVFetch {
    public CVFetch(matrix.db.Context a0) {}
    public com.lanvebex.cv.query.fetch.CVFetchResult_IMPLIED run(com.lanvebex.federated_search.fetch_utils.FetchQueryParam a0) { throw new UnsupportedOperationException("stand-in: CVFetch.run"); }
}
