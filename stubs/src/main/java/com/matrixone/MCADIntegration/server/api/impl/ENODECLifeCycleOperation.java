// Stand-in for the platform's com.matrixone.MCADIntegration.server.api.impl.ENODECLifeCycleOperation: a small working replacement, not the platform's code.
package com.matrixone.MCADIntegration.server.api.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import matrix.db.Context;
import standin.Select;
import standin.Store;

/** MCAD lifecycle operations on the store (loaded by name by the product: methods (Context, JsonObject)). */
public class ENODECLifeCycleOperation {
    public ENODECLifeCycleOperation() {
    }

    // ---------------------------------------------------------------- the work shared with ENODECObjectOperation
    interface Op {
        /** Does the operation on the object; adds the result fields; throws with a message when refused. */
        void run(Context context, Store.Obj o, JsonObject item, JsonObjectBuilder result) throws Exception;
    }

    /**
     * Runs the operation (which needs that access) on the objects of the input's "data" array ({physicalid, title, suffix, children:[{physicalid}]});
     * the answer is {status, results:[{physicalid, ...}], report:[{physicalid, error}]}.
     */
    static JsonObject each(Context context, JsonObject input, boolean withChildren, String access, Op op) {
        JsonArrayBuilder results = Json.createArrayBuilder();
        JsonArrayBuilder report = Json.createArrayBuilder();
        boolean failed = false;
        JsonArray data = input.containsKey("data") && input.get("data").getValueType() == JsonValue.ValueType.ARRAY ? input.getJsonArray("data") : Json.createArrayBuilder().build();
        List<JsonObject> items = new ArrayList<>();
        for (JsonValue v : data) {
            if (v.getValueType() != JsonValue.ValueType.OBJECT) {
                continue;
            }
            JsonObject item = v.asJsonObject();
            items.add(item);
            if (withChildren && item.containsKey("children") && item.get("children").getValueType() == JsonValue.ValueType.ARRAY) {
                for (JsonValue c : item.getJsonArray("children")) {
                    if (c.getValueType() == JsonValue.ValueType.OBJECT) {
                        items.add(c.asJsonObject());
                    }
                }
            }
        }
        Set<String> done = new HashSet<>();
        for (JsonObject item : items) {
            String pid = item.getString("physicalid", "");
            if (!done.add(pid)) {
                continue;
            }
            Store.Obj o = Store.get().obj(pid);
            try {
                if (o == null) {
                    throw new Exception("Object " + pid + " does not exist");
                }
                if (!Select.hasAccess(context, o, access)) {
                    throw new Exception("No " + access + " access to object " + pid);
                }
                JsonObjectBuilder r = Json.createObjectBuilder();
                op.run(context, o, item, r);
                results.add(r);
            } catch (Exception e) {
                failed = true;
                report.add(Json.createObjectBuilder().add("physicalid", pid).add("error", String.valueOf(e.getMessage())));
            }
        }
        return Json.createObjectBuilder().add("status", failed ? "failure" : "success").add("results", results).add("report", report).build();
    }

    /** Moves each object to the next state of its policy. */
    public JsonObject promote(Context context, JsonObject input) {
        return each(context, input, false, "promote", (ctx, o, item, r) -> {
            if (!Store.get().promote(o, ctx.getUser())) {
                throw new Exception("Object " + o.physicalid + " cannot be promoted from state " + o.current);
            }
            r.add("physicalid", o.physicalid).add("current", o.current);
        });
    }

    /** Moves each object to the previous state of its policy. */
    public JsonObject demote(Context context, JsonObject input) {
        return each(context, input, false, "demote", (ctx, o, item, r) -> {
            if (!Store.get().demote(o, ctx.getUser())) {
                throw new Exception("Object " + o.physicalid + " cannot be demoted from state " + o.current);
            }
            r.add("physicalid", o.physicalid).add("current", o.current);
        });
    }

    /** Makes a new revision of each object and of its children (after the last revision of its family). */
    public JsonObject newRevisionFrom(Context context, JsonObject input) {
        JsonObject out = each(context, input, true, "revise", (ctx, o, item, r) -> {
            Store.Obj n = Store.get().revise(o, null, ctx.getUser());
            r.add("physicalid", n.physicalid).add("derivedfromphysicalid", o.physicalid).add("revision", n.revision);
        });
        // the caller builds its results from the new revisions in the store; only the status and report go back
        return Json.createObjectBuilder().add("status", out.getString("status")).add("report", out.getJsonArray("report")).build();
    }
}
