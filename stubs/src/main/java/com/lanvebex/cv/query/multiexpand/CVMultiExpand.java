// Stand-in for the platform's com.lanvebex.cv.query.multiexpand.CVMultiExpand: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.multiexpand;

import com.lanvebex.cv.query.CVIndex;

/**
 * Expands each item of the query's "union" / "expand" list (its roots, "expand_iter" and type filters; the
 * query's own settings where an item has none) on the store, in one answer of the index's first format.
 */
public class CVMultiExpand {
    private final matrix.db.Context context;

    public CVMultiExpand(matrix.db.Context context) { this.context = context; }

    public java.lang.String runString(java.io.InputStream input) throws java.io.IOException {
        return CVIndex.runV1(context, CVIndex.read(input));
    }
}
