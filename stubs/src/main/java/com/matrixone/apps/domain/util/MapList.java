// Stand-in for the platform's com.matrixone.apps.domain.util.MapList: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A list of maps (one map of selected values per object) that sorts on the keys added by addSortKey. */
public class MapList extends ArrayList<Map> {
    private final List<String[]> sortKeys = new ArrayList<>();

    public MapList() {
    }

    public MapList(int capacity) {
        super(capacity);
    }

    /** A plain iterator: callers take the maps as Map or as Hashtable. */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Iterator iterator() {
        return super.iterator();
    }

    /** Adds a sort key: direction "ascending"/"descending", type "integer", "real", "date" or "string". */
    public void addSortKey(String key, String direction, String type) {
        sortKeys.add(new String[] { key, direction, type });
    }

    /** Sorts on the sort keys added, in the order they were added. */
    public void sort() {
        Comparator<Map> all = null;
        for (String[] k : sortKeys) {
            Comparator<Map> c = (a, b) -> compare(value(a, k[0]), value(b, k[0]), k[2]);
            if ("descending".equalsIgnoreCase(k[1])) {
                c = c.reversed();
            }
            all = all == null ? c : all.thenComparing(c);
        }
        if (all != null) {
            super.sort(all);
        }
    }

    private static String value(Map m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof List) {
            v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
        }
        return v == null ? "" : v.toString();
    }

    private static int compare(String a, String b, String type) {
        try {
            if ("integer".equalsIgnoreCase(type) || "real".equalsIgnoreCase(type)) {
                return Double.compare(a.isEmpty() ? 0 : Double.parseDouble(a), b.isEmpty() ? 0 : Double.parseDouble(b));
            }
            if ("date".equalsIgnoreCase(type)) {
                return eMatrixDateFormat.getJavaDate(a).compareTo(eMatrixDateFormat.getJavaDate(b));
            }
        } catch (NumberFormatException | FrameworkException e) {
            // not comparable in that type: compare as text
        }
        return a.compareTo(b);
    }
}
