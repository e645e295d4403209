// Stand-in for the platform's com.lanvebex.vplm.commit.CommitReport: a small working replacement, not the platform's code.
package com.lanvebex.vplm.commit;

import java.util.List;

/** What a flush of a modeler session did: the physical ids deleted. */
public class CommitReport {

    private final List<String> deleted;

    public CommitReport(List<String> deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "deleted " + deleted;
    }
}
