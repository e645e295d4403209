// Stand-in for the platform's com.lanvebex.cv.query.expandV2.CVExpandV2: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.expandV2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.cv.query.CVIndex;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import standin.Store;

/**
 * Runs the expansions of a second-version query ("batch"/"expands": each a "root"/"physical_id", optional
 * "graph" descending conditions on objects / relations, optional "aggregation_processors" truncate
 * "max_distance_from_prefix" as the depth) on the store. The answer's "results" hold, per expansion, the
 * objects reached (the root first, then the others: "resourceid" and the "outputs"/"select_object" names),
 * then the connections followed ("resourceid", "from", "to" physical ids and "select_relation" names).
 */
public class CVExpandV2 {
    private final matrix.db.Context context;

    public CVExpandV2(matrix.db.Context context) { this.context = context; }

    public java.lang.String runString(java.io.InputStream input) throws java.io.IOException {
        JsonObject q = CVIndex.read(input);
        JsonObject outputs = q.getJsonObject("outputs");
        List<String> selObj = CVIndex.strings(outputs, "select_object");
        List<String> selRel = CVIndex.strings(outputs, "select_relation");
        JsonArrayBuilder results = Json.createArrayBuilder();
        JsonObject batch = q.getJsonObject("batch");
        JsonArray expands = batch == null ? null : batch.getJsonArray("expands");
        if (expands != null) {
            for (JsonValue v : expands) {
                if (!(v instanceof JsonObject e)) continue;
                JsonObject root = e.getJsonObject("root");
                Store.Obj o = Store.get().obj(CVIndex.string("physical_id", root));
                if (o == null) continue;
                JsonObject graph = e.getJsonObject("graph");
                String cond = uql(graph, "descending_condition");
                String condObj = uql(graph, "descending_condition_object");
                String condRel = uql(graph, "descending_condition_relation");
                CVIndex.Follow follow = (r, to) -> CVIndex.test(context, r, cond) && CVIndex.test(context, to, cond)
                        && CVIndex.test(context, r, condRel) && CVIndex.test(context, to, condObj);
                Map<String, Store.Obj> objects = new LinkedHashMap<>();
                Map<String, Store.Rel> rels = new LinkedHashMap<>();
                CVIndex.expand(o, depth(e), follow, path -> {
                    for (Object x : path) {
                        if (x instanceof Store.Obj b) objects.putIfAbsent(b.id, b);
                        else if (x instanceof Store.Rel r) rels.putIfAbsent(r.id, r);
                    }
                });
                for (Store.Obj b : objects.values()) results.add(CVIndex.record(context, b, selObj));
                Store s = Store.get();
                for (Store.Rel r : rels.values())
                    results.add(CVIndex.record(context, r, selRel).add("from", s.obj(r.from).physicalid).add("to", s.obj(r.to).physicalid));
            }
        }
        return Json.createObjectBuilder().add("results", results).build().toString();
    }

    private static String uql(JsonObject graph, String key) {
        JsonObject c = graph == null ? null : graph.getJsonObject(key);
        return c == null ? null : CVIndex.string("uql", c);
    }

    /** The depth of the truncate processor, else -1 (all levels). */
    private static int depth(JsonObject e) {
        JsonArray procs = e.getJsonArray("aggregation_processors");
        List<JsonValue> l = procs == null ? new ArrayList<>() : procs;
        for (JsonValue p : l) {
            JsonObject t = p instanceof JsonObject o ? o.getJsonObject("truncate") : null;
            if (t != null) return CVIndex.levels(CVIndex.string("max_distance_from_prefix", t));
        }
        return -1;
    }
}
