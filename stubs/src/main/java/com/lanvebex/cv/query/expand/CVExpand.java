// Stand-in for the platform's com.lanvebex.cv.query.expand.CVExpand: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.CVIndex;

/**
 * Expands the roots of a JSON query ("root_physicalid" / "multi_root_physicalid", "expand_iter", type
 * filters, "select_bo" / "select_rel") on the store, answering in the index's first answer format.
 */
public class CVExpand {
    private final matrix.db.Context context;

    public CVExpand(matrix.db.Context context) { this.context = context; }

    public java.lang.String runString(java.io.InputStream input) throws java.io.IOException {
        return CVIndex.runV1(context, CVIndex.read(input));
    }
}
