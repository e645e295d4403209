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

    public void setLabel(java.lang.String newLabel) { label = newLabel == null ? "" : newLabel; }

    public void setResourceID(java.util.Set ids) {
        resourceIds.clear();
        if (ids != null) for (Object o : ids) resourceIds.add(String.valueOf(o));
    }

    public void setSelectPredicate(java.util.List predicates) {
        selectPredicates.clear();
        if (predicates != null) for (Object o : predicates) selectPredicates.add(String.valueOf(o));
    }

    public void setTenant(java.lang.String newTenant) { tenant = newTenant == null ? "" : newTenant; }

    public Set<String> resourceIds() { return resourceIds; }

    public List<String> selectPredicates() { return selectPredicates; }
}
