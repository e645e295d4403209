// Stand-in for the platform's com.lanvebex.federated_search.fetch_utils.FetchQueryParam: a small working replacement, not the platform's code.
package com.lanvebex.federated_search.fetch_utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What an index fetch asks: the resources (physical ids) and the index names to read on them. */
public class FetchQueryParam {
    private String label = "", tenant = "";
    private final Set<String> resourceIds = new LinkedHashSet<>();
    private final List<String> selectPredicates = new ArrayList<>();

    public FetchQueryParam() {}

    public void setLabel(java.lang.String a0) { label = a0 == null ? "" : a0; }

    public void setResourceID(java.util.Set a0) {
        resourceIds.clear();
        if (a0 != null) for (Object o : a0) resourceIds.add(String.valueOf(o));
    }

    public void setSelectPredicate(java.util.List a0) {
        selectPredicates.clear();
        if (a0 != null) for (Object o : a0) selectPredicates.add(String.valueOf(o));
    }

    public void setTenant(java.lang.String a0) { tenant = a0 == null ? "" : a0; }

    public Set<String> resourceIds() { return resourceIds; }

    public List<String> selectPredicates() { return selectPredicates; }
}
