// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.SearchAction: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

public class SearchAction {
    public SearchAction(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException {}
    public void set_multisel(boolean a0) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException { throw new UnsupportedOperationException("stand-in: SearchAction.set_multisel"); }
}
