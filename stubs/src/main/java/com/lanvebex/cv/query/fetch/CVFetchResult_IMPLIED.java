// Stand-in for the platform's com.lanvebex.cv.query.fetch.CVFetchResult_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.fetch;

public class CVFetchResult_IMPLIED {
    public java.lang.Object results;
}
