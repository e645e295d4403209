// Stand-in for the platform's com.lanvebex.cv.query.navigation.CVNavigate: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.navigation;

import com.lanvebex.cv.query.CVIndex;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import standin.Store;

/**
 * Navigates from each of the query's "input_physical_ids" to the objects its connections lead to (one
 * level). The answer's "result" holds, per input found, its "input_object" and, under "outputs"/"LINKS",
 * the "elements" reached (their physical ids).
 */
public class CVNavigate {
    private final matrix.db.Context context;

    public CVNavigate(matrix.db.Context context) { this.context = context; }

    public java.lang.String run(java.io.ByteArrayInputStream query) throws java.io.IOException {
        JsonObject q = CVIndex.read(query);
        Store s = Store.get();
        JsonArrayBuilder result = Json.createArrayBuilder();
        for (String pid : CVIndex.strings(q, "input_physical_ids")) {
            Store.Obj o = s.obj(pid);
            if (o == null) continue;
            JsonArrayBuilder elements = Json.createArrayBuilder();
            for (Store.Rel r : s.relsFrom(o)) {
                Store.Obj to = s.obj(r.to);
                if (to != null) elements.add(Json.createObjectBuilder().add("physicalid", to.physicalid).add("type", to.type));
            }
            result.add(Json.createObjectBuilder()
                    .add("input_object", Json.createObjectBuilder().add("physicalid", o.physicalid).add("type", o.type))
                    .add("outputs", Json.createObjectBuilder().add("LINKS",
                            Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", 1).add("elements", elements)))));
        }
        return Json.createObjectBuilder().add("result", result).build().toString();
    }
}
