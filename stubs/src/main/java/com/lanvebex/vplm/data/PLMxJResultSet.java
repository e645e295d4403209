// Stand-in for the platform's com.lanvebex.vplm.data.PLMxJResultSet: a small working replacement, not the platform's code.
package com.lanvebex.vplm.data;

import java.util.List;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

/** Rows of entities, read with next(); an error status when the query failed. */
public class PLMxJResultSet {

    private final List<PLMxEntityDef> rows;
    private final String error;
    private int position = -1;

    public PLMxJResultSet(List<PLMxEntityDef> rows, String error) {
        this.rows = rows;
        this.error = error;
    }

    public boolean next() {
        if (position + 1 >= rows.size()) return false;
        position++;
        return true;
    }

    public com.lanvebex.vplm.modeler.entity.PLMxEntityDef extractEntityFromRow() {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    public int getTotalRows() {
        return rows.size();
    }

    public boolean isErrorStatus() {
        return error != null;
    }

    public java.lang.Object getErrorStatus() {
        return error;
    }
}
