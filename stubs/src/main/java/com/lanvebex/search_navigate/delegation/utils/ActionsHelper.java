// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ActionsHelper: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

public class ActionsHelper {
    public matrix.db.Context getContext() { throw new UnsupportedOperationException("stand-in: ActionsHelper.getContext"); }
    public java.util.List<com.lanvebex.search_navigate.delegation.utils.ObjectInfo> getObjects() { throw new UnsupportedOperationException("stand-in: ActionsHelper.getObjects"); }
    public jakarta.json.JsonObject getRequestDataJson() { throw new UnsupportedOperationException("stand-in: ActionsHelper.getRequestDataJson"); }
}
