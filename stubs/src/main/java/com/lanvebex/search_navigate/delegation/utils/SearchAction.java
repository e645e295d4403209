// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.SearchAction: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

/** An action offered on a search result: id, font icon, title, handler script, multiple selection. */
public class SearchAction {
    private final String id, icon, title, handler;
    private boolean multisel;

    public SearchAction(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException {
        id = a0;
        icon = a1;
        title = a2;
        handler = a3;
    }

    public void set_multisel(boolean a0) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException { multisel = a0; }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public boolean isMultisel() { return multisel; }

    @Override
    public String toString() { return id + " (" + title + ", " + icon + ", " + handler + (multisel ? ", multisel" : "") + ")"; }
}
