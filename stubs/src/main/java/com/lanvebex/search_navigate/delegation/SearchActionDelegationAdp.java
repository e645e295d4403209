// Stand-in for the platform's com.lanvebex.search_navigate.delegation.SearchActionDelegationAdp: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation;

/** Base of the delegations: adds no action; the delegations of the parent types are considered. */
public class SearchActionDelegationAdp implements ISearchActionsDelegation {
    public SearchActionDelegationAdp() {}

    public void computeActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper helper) {}

    public boolean considerParentTypesImplementations() { return true; }

    public void getAllActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper helper) { computeActions(helper); }
}
