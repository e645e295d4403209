// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ActionsPerObject: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException;

/** The actions offered on one object; an action id is added once. */
public class ActionsPerObject {
    private final List<SearchAction> actions = new ArrayList<>();

    public void addAction(com.lanvebex.search_navigate.delegation.utils.SearchAction action) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException {
        for (SearchAction a : actions) if (a.getId().equals(action.getId())) throw new ActionAlreadyAddedException();
        actions.add(action);
    }

    public List<SearchAction> getActions() { return actions; }
}
