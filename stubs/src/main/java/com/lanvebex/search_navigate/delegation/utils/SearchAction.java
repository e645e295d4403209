// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.SearchAction: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

/** An action offered on a search result: id, font icon, title, handler script, multiple selection. */
public class SearchAction {
    private final String id, icon, title, handler;
    private boolean multisel;

    public SearchAction(java.lang.String actionId, java.lang.String fontIcon, java.lang.String actionTitle, java.lang.String handlerScript) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException {
        id = actionId;
        icon = fontIcon;
        title = actionTitle;
        handler = handlerScript;
    }

    public void set_multisel(boolean allowMultisel) throws com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException, com.lanvebex.search_navigate.delegation.InvalidActionException { multisel = allowMultisel; }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public boolean isMultisel() { return multisel; }

    @Override
    public String toString() { return id + " (" + title + ", " + icon + ", " + handler + (multisel ? ", multisel" : "") + ")"; }
}
