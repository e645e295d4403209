// Stand-in for the platform's com.lanvebex.search_navigate.delegation.utils.ActionsHelper: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation.utils;

/** What the search framework hands a delegation: the user's context, the objects, the request's JSON data. */
public class ActionsHelper {
    private final matrix.db.Context context;
    private final java.util.List<ObjectInfo> objects;
    private final jakarta.json.JsonObject requestData;

    public ActionsHelper(matrix.db.Context context, java.util.List<ObjectInfo> objects, jakarta.json.JsonObject requestData) {
        this.context = context;
        this.objects = objects;
        this.requestData = requestData;
    }

    public matrix.db.Context getContext() { return context; }

    public java.util.List<com.lanvebex.search_navigate.delegation.utils.ObjectInfo> getObjects() { return objects; }

    public jakarta.json.JsonObject getRequestDataJson() { return requestData; }
}
