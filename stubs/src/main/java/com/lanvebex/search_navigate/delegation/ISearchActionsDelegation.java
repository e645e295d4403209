// Stand-in for the platform's com.lanvebex.search_navigate.delegation.ISearchActionsDelegation: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation;

/** A search action delegation: the search framework asks it for the actions of the objects it shows. */
public interface ISearchActionsDelegation {
    void computeActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper helper);
    boolean considerParentTypesImplementations();
    void getAllActions(com.lanvebex.search_navigate.delegation.utils.ActionsHelper helper);
}
