// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.impl.ENODECObjectOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.impl;

import jakarta.json.JsonObject;

import matrix.db.Context;
import standin.Store;

/** MCAD object operations on the store (loaded by name by the product: methods (Context, JsonObject)). */
public class ENODECObjectOperation {
    public ENODECObjectOperation() {
    }

    /** Copies each object: name from its "title", else its name followed by its "suffix" (or "-copy"). */
    public JsonObject duplicate(Context context, JsonObject input) {
        return ENODECLifeCycleOperation.each(context, input, false, "read", (ctx, o, item, r) -> {
            String suffix = item.getString("suffix", "");
            String name = item.containsKey("title") ? item.getString("title", o.name) : o.name + (suffix.isEmpty() ? "-copy" : suffix);
            Store.Obj n = Store.get().copy(o, name, null, ctx.getUser());
            r.add("physicalid", n.physicalid).add("derivedfromphysicalid", o.physicalid).add("name", n.name);
        });
    }

    public JsonObject advancedDuplicate(Context context, JsonObject input) {
        return duplicate(context, input);
    }

    /** Makes a new revision of each object. */
    public JsonObject revise(Context context, JsonObject input) {
        return ENODECLifeCycleOperation.each(context, input, false, "revise", (ctx, o, item, r) -> {
            Store.Obj n = Store.get().revise(o, null, ctx.getUser());
            r.add("physicalid", n.physicalid).add("derivedfromphysicalid", o.physicalid).add("revision", n.revision);
        });
    }

    /** Deletes each object (and its connections); an object other objects point to is refused. */
    public JsonObject delete(Context context, JsonObject input) {
        return ENODECLifeCycleOperation.each(context, input, false, "delete", (ctx, o, item, r) -> {
            if (!Store.get().relsTo(o).isEmpty()) {
                throw new Exception("Object " + o.physicalid + " is referenced and cannot be deleted");
            }
            Store.get().delete(o);
            r.add("physicalid", o.physicalid);
        });
    }
}
