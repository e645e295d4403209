// Stand-in for the platform's com.lanvebex.vplm.data.PLMxJExpandSet: a small working replacement, not the platform's code.
package com.lanvebex.vplm.data;

import java.util.List;

/** The result of a navigation: the physical ids of the connections and objects reached, level by level. */
public class PLMxJExpandSet {

    private final List<String[]> rows;

    public PLMxJExpandSet(List<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (String[] r : rows) b.append(String.join(" ", r)).append('\n');
        return b.toString();
    }
}
