// Stand-in for the platform's CloudView index behind com.lanvebex.cv.query: the store read with the index's names.
package com.lanvebex.cv.query;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import matrix.db.Context;
import standin.Select;
import standin.Store;

/**
 * The index the CloudView queries (expand, expand V2, multi expand, navigate, fetch) read: it is the store
 * itself, seen with the index's attribute names. Expansions follow the connections from an object to the
 * objects they lead to.
 * <p>Index names: "resourceid" is the physical id; "bo.X", "ro.X", "ds6wg:X" the attribute X of the object
 * or connection (case ignored); "ds6w:type" type, "ds6w:identifier" name, "ds6w:label" the title attribute
 * (V_Name, Title) or the name, "ds6w:responsible" owner, "ds6w:created" originated, "ds6w:modified"
 * modified, "ds6w:status" current, "ds6w:policy" policy, "ds6w:description" description, "ds6w:project"
 * project, "ds6w:organization" organization; any other name is read as a select ("physicalid", "type",
 * "from.physicalid"...). A name the store has no value for is left out of the answer.
 */
public final class CVIndex {

    private CVIndex() {}

    private static final Map<String, String> DS6W = Map.of("ds6w:type", "type", "ds6w:identifier", "name",
            "ds6w:responsible", "owner", "ds6w:created", "originated", "ds6w:modified", "modified", "ds6w:status", "current",
            "ds6w:policy", "policy", "ds6w:description", "description", "ds6w:project", "project", "ds6w:organization", "organization");

    // ---------------------------------------------------------------- reading
    public static JsonObject read(InputStream in) throws IOException {
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        try (JsonReader r = Json.createReader(new java.io.StringReader(s))) {
            return r.readObject();
        }
    }

    public static List<String> strings(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o == null || !o.containsKey(key) || o.isNull(key)) return l;
        JsonValue v = o.get(key);
        if (v instanceof JsonArray a) {
            for (JsonValue x : a) l.add(x instanceof JsonString js ? js.getString() : x.toString());
        } else {
            l.add(v instanceof JsonString js ? js.getString() : v.toString());
        }
        return l;
    }

    /** The value of the key in the first object having it, or null. */
    public static String string(String key, JsonObject... objects) {
        for (JsonObject o : objects) {
            if (o == null || !o.containsKey(key) || o.isNull(key)) continue;
            JsonValue v = o.get(key);
            return v instanceof JsonString js ? js.getString() : v.toString();
        }
        return null;
    }

    public static int levels(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- values
    /** The value of an index name on an object or connection, or null when the store has none. */
    public static String value(Context ctx, Object item, String name) {
        if (name == null || item == null) return null;
        Map<String, String> attrs = item instanceof Store.Obj o ? o.attributes : ((Store.Rel) item).attributes;
        String attr = null;
        if (name.startsWith("bo.") || name.startsWith("ro.")) attr = name.substring(3);
        else if (name.startsWith("ds6wg:")) attr = name.substring(6);
        if (attr != null) {
            for (Map.Entry<String, String> e : attrs.entrySet()) if (e.getKey().equalsIgnoreCase(attr)) return e.getValue();
            return null;
        }
        if (name.equals("ds6w:label")) {
            for (Map.Entry<String, String> e : attrs.entrySet())
                if (e.getKey().endsWith(".V_Name") || e.getKey().equals("Title")) if (!e.getValue().isEmpty()) return e.getValue();
            return item instanceof Store.Obj o ? o.name : ((Store.Rel) item).type;
        }
        String select = name.equals("resourceid") ? "physicalid" : DS6W.getOrDefault(name, name);
        List<String> l = item instanceof Store.Obj o ? Select.bus(ctx, o, select) : Select.rel(ctx, (Store.Rel) item, select);
        return l.isEmpty() ? null : String.join(",", l);
    }

    /** Kind of one of the types (an empty list allows every type). */
    public static boolean kindOfAny(String type, List<String> types) {
        if (types.isEmpty()) return true;
        for (String t : types) if (Store.get().isKindOf(type, t)) return true;
        return false;
    }

    // ---------------------------------------------------------------- conditions
    /**
     * Tests a simple query on an item: terms "field:value" or "[field]:\"value\"", optionally "NOT term",
     * joined by AND / OR (AND binds closer). A term on a name the store has no value for sets no condition.
     * A blank query accepts everything.
     */
    public static boolean test(Context ctx, Object item, String query) {
        if (query == null || query.isBlank()) return true;
        for (String or : query.split("\\s+OR\\s+")) {
            boolean all = true;
            for (String term : or.split("\\s+AND\\s+")) {
                Boolean b = term(ctx, item, term.trim());
                if (b != null && !b) { all = false; break; }
            }
            if (all) return true;
        }
        return false;
    }

    private static Boolean term(Context ctx, Object item, String term) {
        boolean not = false;
        if (term.startsWith("NOT ")) { not = true; term = term.substring(4).trim(); }
        while (term.startsWith("(") && term.endsWith(")")) term = term.substring(1, term.length() - 1).trim();
        int c = term.startsWith("[") ? term.indexOf("]:") + 1 : term.indexOf(':');
        if (c <= 0) return null;
        String field = term.substring(0, c).trim();
        if (field.startsWith("[") && field.endsWith("]")) field = field.substring(1, field.length() - 1);
        String want = term.substring(c + 1).trim();
        if (want.length() >= 2 && want.startsWith("\"") && want.endsWith("\"")) want = want.substring(1, want.length() - 1);
        String have = value(ctx, item, field);
        if (have == null) return null;
        boolean ok = field.equals("type") || field.equals("ds6w:type") ? Store.get().isKindOf(have, want) : have.equalsIgnoreCase(want);
        return not != ok;
    }

    // ---------------------------------------------------------------- expansion
    /** Which connections an expansion follows and which objects it reaches. */
    public interface Follow {
        boolean test(Store.Rel r, Store.Obj to);
    }

    /**
     * Walks the structure under the root down to the given number of levels (-1 or 0: all), giving each
     * path from the root (root, connection, object, connection, object...), the root alone first. An object
     * already on the path is not walked into again.
     */
    public static void expand(Store.Obj root, int levels, Follow follow, java.util.function.Consumer<List<Object>> onPath) {
        List<Object> path = new ArrayList<>();
        path.add(root);
        onPath.accept(new ArrayList<>(path));
        walk(path, levels <= 0 ? Integer.MAX_VALUE : levels, follow, onPath);
    }

    private static void walk(List<Object> path, int levels, Follow follow, java.util.function.Consumer<List<Object>> onPath) {
        if (path.size() / 2 >= levels) return;
        Store s = Store.get();
        Store.Obj o = (Store.Obj) path.get(path.size() - 1);
        for (Store.Rel r : s.relsFrom(o)) {
            Store.Obj to = s.obj(r.to);
            if (to == null || path.contains(to) || !follow.test(r, to)) continue;
            path.add(r);
            path.add(to);
            onPath.accept(new ArrayList<>(path));
            walk(path, levels, follow, onPath);
            path.remove(path.size() - 1);
            path.remove(path.size() - 1);
        }
    }

    // ---------------------------------------------------------------- answers of the first index version
    /**
     * Expansions answered as the first version of the index answers: a "results" array holding, for each
     * object and connection reached, its "attributes" (name/value strings, "did" its number in the answer),
     * and for each path a "path" array of those numbers.
     */
    public static final class V1Answer {
        private final Context ctx;
        private final List<String> selectBo, selectRel;
        private final Map<String, Integer> dids = new LinkedHashMap<>();
        private final JsonArrayBuilder results = Json.createArrayBuilder();

        public V1Answer(Context ctx, List<String> selectBo, List<String> selectRel) {
            this.ctx = ctx;
            this.selectBo = selectBo;
            this.selectRel = selectRel;
        }

        public void path(List<Object> path) {
            JsonArrayBuilder p = Json.createArrayBuilder();
            for (Object x : path) p.add(did(x));
            results.add(Json.createObjectBuilder().add("path", p));
        }

        private int did(Object x) {
            String key = x instanceof Store.Obj o ? o.id : ((Store.Rel) x).id;
            Integer d = dids.get(key);
            if (d != null) return d;
            d = dids.size() + 1;
            dids.put(key, d);
            JsonArrayBuilder a = Json.createArrayBuilder();
            a.add(Json.createObjectBuilder().add("name", "did").add("value", String.valueOf(d)));
            for (String n : x instanceof Store.Obj ? selectBo : selectRel) {
                String v = value(ctx, x, n);
                if (v != null) a.add(Json.createObjectBuilder().add("name", n).add("value", v));
            }
            results.add(Json.createObjectBuilder().add("attributes", a));
            return d;
        }

        public String build() {
            return Json.createObjectBuilder().add("results", results).build().toString();
        }
    }

    /** Runs the expansions of a first-version query: the query itself, or each item of its "union"/"expand". */
    public static String runV1(Context ctx, JsonObject q) {
        List<JsonObject> items = new ArrayList<>();
        JsonObject union = q.containsKey("union") && q.get("union") instanceof JsonObject u ? u : null;
        if (union != null && union.get("expand") instanceof JsonArray a) {
            for (JsonValue v : a) if (v instanceof JsonObject o) items.add(o);
        }
        if (items.isEmpty()) items.add(q);
        V1Answer answer = new V1Answer(ctx, strings(q, "select_bo"), strings(q, "select_rel"));
        Store s = Store.get();
        for (JsonObject item : items) {
            List<String> roots = strings(item, "multi_root_physicalid");
            roots.addAll(strings(item, "root_physicalid"));
            if (roots.isEmpty() && item != q) {
                roots.addAll(strings(q, "multi_root_physicalid"));
                roots.addAll(strings(q, "root_physicalid"));
            }
            List<String> typeBo = strings(item.containsKey("type_filter_bo") ? item : q, "type_filter_bo");
            List<String> typeRel = strings(item.containsKey("type_filter_rel") ? item : q, "type_filter_rel");
            List<String> noTypeBo = strings(item.containsKey("no_type_filter_bo") ? item : q, "no_type_filter_bo");
            List<String> noTypeRel = strings(item.containsKey("no_type_filter_rel") ? item : q, "no_type_filter_rel");
            String queryBo = string("q.iterative_filter_query_bo", item, q);
            String queryRel = string("q.iterative_filter_query_rel", item, q);
            int levels = levels(string("expand_iter", item, q));
            Follow follow = (r, to) -> kindOfAny(r.type, typeRel) && !(noTypeRel.size() > 0 && kindOfAny(r.type, noTypeRel))
                    && kindOfAny(to.type, typeBo) && !(noTypeBo.size() > 0 && kindOfAny(to.type, noTypeBo))
                    && test(ctx, r, queryRel) && test(ctx, to, queryBo);
            for (String pid : roots) {
                Store.Obj root = s.obj(pid);
                if (root != null) expand(root, levels, follow, answer::path);
            }
        }
        return answer.build();
    }

    /** An object's JSON record of the second index version: "resourceid" and the selected names. */
    public static JsonObjectBuilder record(Context ctx, Object x, List<String> selects) {
        JsonObjectBuilder b = Json.createObjectBuilder();
        b.add("resourceid", x instanceof Store.Obj o ? o.physicalid : ((Store.Rel) x).physicalid);
        for (String n : selects) {
            String v = value(ctx, x, n);
            if (v != null) b.add(n, v);
        }
        return b;
    }
}
