// Stand-in for the platform's com.lanvebex.cv.query.fetch.CVFetchResult_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.fetch;

/** The hits of an index fetch. */
public class CVFetchResult_IMPLIED {
    public java.util.List<com.lanvebex.federated_search.search_utils.answer.JSONHit> results = new java.util.ArrayList<>();
}
