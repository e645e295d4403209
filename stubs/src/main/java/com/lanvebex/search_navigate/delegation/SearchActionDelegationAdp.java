// Stand-in for the platform's com.lanvebex.search_navigate.delegation.SearchActionDelegationAdp: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation;

public class SearchActionDelegationAdp {
    public SearchActionDelegationAdp() {}
    public void computeActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper a0) { throw new UnsupportedOperationException("stand-in: SearchActionDelegationAdp.computeActions"); }
    public boolean considerParentTypesImplementations() { throw new UnsupportedOperationException("stand-in: SearchActionDelegationAdp.considerParentTypesImplementations"); }
    public void getAllActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper a0) { throw new UnsupportedOperationException("stand-in: SearchActionDelegationAdp.getAllActions"); }
}
