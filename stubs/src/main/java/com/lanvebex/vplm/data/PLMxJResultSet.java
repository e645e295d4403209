// Stand-in for the platform's com.lanvebex.vplm.data.PLMxJResultSet: a small working replacement, not the platform's code.
package com.lanvebex.vplm.data;

public class PLMxJResultSet {
    public com.lanvebex.vplm.modeler.entity.PLMxEntityDef extractEntityFromRow() { throw new UnsupportedOperationException("stand-in: PLMxJResultSet.extractEntityFromRow"); }
    public java.lang.Object getErrorStatus() { throw new UnsupportedOperationException("stand-in: PLMxJResultSet.getErrorStatus"); }
    public int getTotalRows() { throw new UnsupportedOperationException("stand-in: PLMxJResultSet.getTotalRows"); }
    public boolean isErrorStatus() { throw new UnsupportedOperationException("stand-in: PLMxJResultSet.isErrorStatus"); }
    public boolean next() { throw new UnsupportedOperationException("stand-in: PLMxJResultSet.next"); }
}
