// Stand-in for the platform's com.lanvebex.vplm.commit.CommitReport: a small working replacement, not the platform's code.
package com.lanvebex.vplm.commit;

public class CommitReport {
}
