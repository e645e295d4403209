// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ActionsPerObject: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

public class ActionsPerObject {
    public void addAction(com.lanvebex.search_navigate.delegation.utils.SearchAction a0) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException { throw new UnsupportedOperationException("stand-in: ActionsPerObject.addAction"); }
}
