// Stand-in for the platform's MQL interpreter: runs the MQL command shapes the product sends, on the store.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small MQL interpreter over the store for the command shapes of the product:
 * print bus|connection|type|rel|policy|role|interface|person|expression|page|dataobject|context|transaction,
 * temp query bus, list expression|role|user|dataobject|application, modify bus (attributes, basics,
 * ownership, interfaces, history), modify connection, modify person|role, add role, add|modify|delete
 * dataobject, set context user, expand bus, eval expression count(TRUE) on temp query, print|list module,
 * add|modify|delete selectorlist|tag.
 * Parameters $1..$n are replaced by the arguments. A command it does not know throws a MatrixException
 * naming it.
 */
public final class Mql {

    /** The context's custom data holding the profile of "set context ... profile P" (a selector list "selectorlist:NAME"...). */
    public static final String PROFILE = "standin.profile";

    private final Context ctx;
    private final Store s = Store.get();
    private final List<String> t;
    private int pos;

    private Mql(Context ctx, List<String> tokens) {
        this.ctx = ctx;
        this.t = tokens;
    }

    /** Runs one command with its $1..$n arguments and gives its output. */
    public static String run(Context ctx, String cmd, List<String> args) throws MatrixException {
        if (cmd == null || cmd.isBlank()) throw new MatrixException("stand-in MQL: empty command");
        List<String> toks = tokenize(cmd.trim(), args == null ? List.of() : args);
        if (toks.isEmpty()) throw new MatrixException("stand-in MQL: empty command");
        return new Mql(ctx, toks).command(cmd);
    }

    // ---------------------------------------------------------------- tokens
    private static final Pattern PARAM = Pattern.compile("\\$(\\d+)");

    static List<String> tokenize(String cmd, List<String> args) {
        List<String> l = new ArrayList<>();
        int i = 0, n = cmd.length();
        while (i < n) {
            char c = cmd.charAt(i);
            if (Character.isWhitespace(c) || c == ';') { i++; continue; }
            StringBuilder b = new StringBuilder();
            if (c == '"' || c == '\'') {
                int j = cmd.indexOf(c, i + 1);
                if (j < 0) j = n;
                b.append(cmd, i + 1, j);
                i = Math.min(j + 1, n);
            } else {
                int depth = 0;
                char quote = 0;
                while (i < n) {
                    c = cmd.charAt(i);
                    if (quote != 0) { if (c == quote) quote = 0; }
                    else if (depth > 0 && (c == '"' || c == '\'')) quote = c;
                    else if (c == '[') depth++;
                    else if (c == ']') depth--;
                    else if (depth == 0 && (Character.isWhitespace(c) || c == ';')) break;
                    b.append(c);
                    i++;
                }
            }
            l.add(substitute(b.toString(), args));
        }
        return l;
    }

    private static String substitute(String tok, List<String> args) {
        Matcher m = PARAM.matcher(tok);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            int k = Integer.parseInt(m.group(1));
            String v = k >= 1 && k <= args.size() ? args.get(k - 1) : m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(b);
        return b.toString();
    }

    private String peek() { return pos < t.size() ? t.get(pos) : null; }

    private String next() throws MatrixException {
        if (pos >= t.size()) throw new MatrixException("stand-in MQL: command incomplete: " + String.join(" ", t));
        return t.get(pos++);
    }

    private boolean accept(String... words) {
        String x = peek();
        if (x == null) return false;
        for (String w : words) if (x.equalsIgnoreCase(w)) { pos++; return true; }
        return false;
    }

    private boolean is(String x, String... words) {
        for (String w : words) if (x.equalsIgnoreCase(w)) return true;
        return false;
    }

    private MatrixException unknown(String cmd) {
        return new MatrixException("stand-in MQL: command not supported: " + cmd);
    }

    // ---------------------------------------------------------------- commands
    private String command(String cmd) throws MatrixException {
        String verb = next().toLowerCase(Locale.ROOT);
        switch (verb) {
            case "print": return print(cmd);
            case "temp": case "temporary": {
                if (!accept("query")) throw unknown(cmd);
                if (!accept("bus", "businessobject")) throw unknown(cmd);
                return tempQuery();
            }
            case "list": return list(cmd);
            case "mod": case "modify": return modify(cmd);
            case "add": return add(cmd);
            case "delete": case "del": return delete(cmd);
            case "set": {
                if (!accept("context")) throw unknown(cmd);
                return setContext();
            }
            case "expand": {
                if (!accept("bus", "businessobject")) throw unknown(cmd);
                return expand();
            }
            case "eval": case "evaluate": return eval(cmd);
            case "approve": return approve(cmd);
            default: throw unknown(cmd);
        }
    }

    /** approve bus X signature S: the signature must lead out of the object's current state; the approval goes to its history. */
    private String approve(String cmd) throws MatrixException {
        if (!accept("bus", "businessobject")) throw unknown(cmd);
        Store.Obj o = busArg();
        if (!accept("signature")) throw unknown(cmd);
        String sig = next();
        Store.PolicyDef p = s.policies.get(o.policy);
        Store.StateDef st = p == null ? null : p.state(o.current);
        if (st == null || st.signatures.stream().noneMatch(g -> g.name.equals(sig)))
            throw new MatrixException("Signature '" + sig + "' does not exist in state '" + o.current + "'");
        o.history.add("approve - user: " + user() + "  time: " + Store.now() + "  state: " + o.current + "  signature: " + sig);
        return "";
    }

    /**
     * Where a promote of the object leads: "" when its current state asks no signature (the next state), the branch
     * of a signature of the current state that is approved (in the policy, or by "approve bus" since the object
     * reached the state), or null when the state asks signatures and none is approved.
     */
    public static String approvedBranch(Store.Obj o) {
        Store.PolicyDef p = Store.get().policies.get(o.policy);
        Store.StateDef st = p == null ? null : p.state(o.current);
        if (st == null || st.signatures.isEmpty()) return "";
        for (Store.Signature g : st.signatures) {
            boolean approved = g.approved || g.ignored || !matrix.db.Signature.approver(o, o.current, g.name).isEmpty();
            if (approved) return g.toState == null ? "" : g.toState;
        }
        return null;
    }

    /** Reads "select a b c [dump [sep]] [recordseparator sep] [tcl] [terse]" from the current position. */
    private final class Output {
        final List<String> selects = new ArrayList<>();
        boolean dump;
        String sep = ",";
        String recordSep = "\n";
        boolean json;
    }

    private Output output() throws MatrixException {
        Output o = new Output();
        boolean inSelect = false;
        while (peek() != null) {
            String x = next();
            if (is(x, "select")) { inSelect = true; continue; }
            if (is(x, "dump")) {
                o.dump = true;
                inSelect = false;
                String p = peek();
                if (p != null && !is(p, "recordseparator", "tcl", "terse", "json", "output")) o.sep = next();
                else if (p != null && is(p, "json")) { next(); o.json = true; }
                continue;
            }
            if (is(x, "recordseparator") || is(x, "recordsep")) { o.recordSep = next(); continue; }
            // terse gives ids for type name revision, which printed values do not hold
            if (is(x, "tcl", "json", "terse")) continue;
            if (is(x, "|") && o.dump) continue;
            if (inSelect) o.selects.add(x);
        }
        return o;
    }

    /** Formats the select values of one item: dumped (joined by sep) or as "sel = value" lines. */
    private static String format(Output o, String header, List<String> sels, List<List<String>> values, List<String> prefix) {
        StringBuilder b = new StringBuilder();
        if (o.dump) {
            List<String> all = new ArrayList<>(prefix);
            for (List<String> v : values) all.addAll(v);
            b.append(String.join(o.sep, all));
        } else {
            b.append(header);
            for (int i = 0; i < sels.size(); i++)
                for (String v : values.get(i)) b.append("\n    ").append(sels.get(i)).append(" = ").append(v);
        }
        return b.toString();
    }

    private List<List<String>> values(Object item, List<String> sels) {
        List<List<String>> l = new ArrayList<>();
        for (String sel : sels) l.add(Select.eval(ctx, item, sel));
        return l;
    }

    /** An object named by id/physical id, or by type name revision. */
    private Store.Obj busArg() throws MatrixException {
        String a = next();
        Store.Obj o = s.obj(a);
        if (o != null) return o;
        String p = peek();
        if (p != null && pos + 1 < t.size() && !is(p, "select", "dump", "add", "remove")) {
            String name = next(), rev = next();
            o = s.find(a, name, rev);
            if (o != null) return o;
            throw new MatrixException("Business Object '" + a + " " + name + " " + rev + "' does not exist");
        }
        throw new MatrixException("Business Object '" + a + "' does not exist");
    }

    private String print(String cmd) throws MatrixException {
        String what = next().toLowerCase(Locale.ROOT);
        switch (what) {
            case "bus": case "businessobject": {
                Store.Obj o = busArg();
                Output out = output();
                if (out.selects.isEmpty()) out.selects.addAll(List.of("type", "name", "revision", "policy", "current", "owner", "description"));
                return format(out, "business object " + o.type + " " + o.name + " " + o.revision, out.selects, values(o, out.selects), List.of());
            }
            case "connection": {
                String id = next();
                Store.Rel r = s.rel(id);
                if (r == null) throw new MatrixException("Connection '" + id + "' does not exist");
                Output out = output();
                return format(out, "connection " + r.id, out.selects, values(r, out.selects), List.of());
            }
            case "rel": case "relationship": {
                String name = next();
                Store.Rel r = s.rel(name);
                if (r != null) {
                    Output out = output();
                    return format(out, "connection " + r.id, out.selects, values(r, out.selects), List.of());
                }
                if (!s.relTypes.containsKey(name)) throw new MatrixException("Relationship '" + name + "' does not exist");
                return schema("relationship", name);
            }
            case "type": {
                String name = next();
                if (!s.types.containsKey(name)) throw new MatrixException("Type '" + name + "' does not exist");
                return schema("type", name);
            }
            case "policy": {
                String name = next();
                if (!s.policies.containsKey(name)) throw new MatrixException("Policy '" + name + "' does not exist");
                return schema("policy", name);
            }
            case "role": {
                String name = next();
                if (!s.roles.containsKey(name) && !(name.startsWith("ctx::") && name.split("\\.").length == 3))
                    throw new MatrixException("Role '" + name + "' does not exist");
                return schema("role", name);
            }
            case "interface": {
                String name = next();
                if (!s.interfaces.containsKey(name)) throw new MatrixException("Interface '" + name + "' does not exist");
                return schema("interface", name);
            }
            case "person": case "user": {
                String name = next();
                if (s.person(name) == null) throw new MatrixException("Person '" + name + "' does not exist");
                return schema("person", name);
            }
            case "expr": case "expression": {
                String name = next();
                String v = s.expressions.get(name);
                if (v == null) throw new MatrixException("Expression '" + name + "' does not exist");
                return simple(what, name, Map.of("value", v, "name", name));
            }
            case "command": {
                String name = next();
                List<String> users = s.commands.get(name);
                if (users == null) throw new MatrixException("Command '" + name + "' does not exist");
                Output out = output();
                List<List<String>> v = new ArrayList<>();
                for (String sel : out.selects) v.add(sel.equals("user") ? users : sel.equals("name") ? List.of(name) : List.of());
                return format(out, "command " + name, out.selects, v, List.of());
            }
            case "page": {
                String name = next();
                String v = s.pages.get(name);
                if (v == null) throw new MatrixException("Page '" + name + "' does not exist");
                return simple("page", name, Map.of("content", v, "name", name));
            }
            case "dataobject": {
                String name = next();
                String v = s.dataobjects.get(name);
                if (v == null) throw new MatrixException("Dataobject '" + name + "' does not exist");
                return simple("dataobject", name, Map.of("value", v, "name", name));
            }
            case "branch": {
                // "branch:<id>": the version branch of the object with that id or physical id, named by its revision;
                // a "deactivate - user: U ..." entry of the object's history (a logical delete) makes U deactivatedby
                String name = next();
                Store.Obj o = s.obj(name.startsWith("branch:") ? name.substring(7) : name);
                if (o == null) throw new MatrixException("Branch '" + name + "' does not exist");
                String by = "";
                for (String h : o.history)
                    if (h.startsWith("deactivate - user: ")) by = h.substring(19, h.contains("  time:") ? h.indexOf("  time:") : h.length());
                return simple("branch", name, Map.of("name", o.revision, "deactivatedby", by));
            }
            case "module": {
                String name = next();
                Store.Module m = s.modules.get(name);
                if (m == null) throw new MatrixException("Module '" + name + "' does not exist");
                Output out = output();
                Map<String, List<String>> v = moduleValues(m, out.selects);
                return out.json ? selectdata(v).toString() : format(out, "module " + m.name, new ArrayList<>(v.keySet()), new ArrayList<>(v.values()), List.of());
            }
            case "context": {
                return "context vault " + (ctx == null ? s.vault : ctx.getVault()) + " user " + user() + " role " + (ctx == null ? "" : ctx.getRole());
            }
            case "transaction": {
                if (accept("report")) {
                    Output out = output();
                    return transactionReport(out);
                }
                boolean active = false;
                try { active = ctx != null && ctx.isTransactionActive(); } catch (MatrixException e) { /* inactive */ }
                return "transaction " + (active ? "active" : "inactive");
            }
            default: throw unknown(cmd);
        }
    }

    private String schema(String kind, String name) throws MatrixException {
        Output out = output();
        Select.Named n = new Select.Named(kind, name);
        return format(out, kind + " " + name, out.selects, values(n, out.selects), List.of());
    }

    private String simple(String kind, String name, Map<String, String> fields) throws MatrixException {
        Output out = output();
        if (out.selects.isEmpty()) out.selects.add(fields.containsKey("value") ? "value" : "content");
        List<List<String>> v = new ArrayList<>();
        for (String sel : out.selects) {
            String x = fields.get(sel);
            v.add(x == null ? List.of() : List.of(x));
        }
        return format(out, kind + " " + name, out.selects, v, List.of());
    }

    /** Lines "businessobject|id|type|create" / "...|delete" for the objects created or deleted in the transaction. */
    private String transactionReport(Output out) {
        Object snap = ctx == null ? null : ctx.getTransactionSnapshot();
        if (snap == null) return "";
        String sep = out.dump ? out.sep : "|";
        java.util.Set<String> before = Store.objectIds(snap);
        List<String> lines = new ArrayList<>();
        java.util.Set<String> now = new java.util.HashSet<>();
        for (Store.Obj o : s.objects()) {
            now.add(o.id);
            if (!before.contains(o.id)) lines.add(String.join(sep, "businessobject", o.id, o.type, "create"));
        }
        for (String id : before) if (!now.contains(id)) lines.add(String.join(sep, "businessobject", id, "", "delete"));
        return String.join("\n", lines);
    }

    private String user() {
        return ctx == null ? s.firstPerson() : ctx.getUser();
    }

    // ---------------------------------------------------------------- temp query
    private List<Store.Obj> query(String type, String name, String rev, String vault, String where, int limit) {
        List<Store.Obj> l = new ArrayList<>();
        for (Store.Obj o : s.objects()) {
            if (type != null && !type.isEmpty() && !Select.typeMatches(o.type, type)) continue;
            if (name != null && !name.isEmpty() && !name.equals("*") && !Select.glob(o.name, name, false)) continue;
            if (rev != null && !rev.isEmpty() && !rev.equals("*") && !rev.equals("-") && !Select.glob(o.revision, rev, false)) continue;
            if (vault != null && !vault.isEmpty() && !vault.equals("*") && !Select.glob(o.vault, vault, false)) continue;
            if (where != null && !Where.test(ctx, o, where)) continue;
            l.add(o);
            if (limit > 0 && l.size() >= limit) break;
        }
        return l;
    }

    private String tempQuery() throws MatrixException {
        String type = next(), name = next(), rev = next();
        if (type.equals("null")) type = "*";
        String vault = null, where = null;
        int limit = 0;
        while (peek() != null && !is(peek(), "select", "dump")) {
            String k = next();
            if (is(k, "vault")) vault = next();
            else if (is(k, "where")) where = next();
            else if (is(k, "limit")) limit = Integer.parseInt(next());
            else throw new MatrixException("stand-in MQL: temp query option not supported: " + k);
        }
        Output out = output();
        List<String> lines = new ArrayList<>();
        for (Store.Obj o : query(type, name, rev, vault, where, limit)) {
            List<String> pre = List.of(o.type, o.name, o.revision);
            if (out.selects.isEmpty() && !out.dump) lines.add(o.type + " " + o.name + " " + o.revision);
            else lines.add(format(out, "business object " + o.type + " " + o.name + " " + o.revision, out.selects, values(o, out.selects), pre));
        }
        return String.join(out.recordSep, lines);
    }

    private String eval(String cmd) throws MatrixException {
        if (!accept("expression", "expr")) throw unknown(cmd);
        String expr = next();
        if (!expr.replace(" ", "").equalsIgnoreCase("count(TRUE)")) throw unknown(cmd);
        if (!accept("on") || !accept("temp", "temporary") || !accept("query") || !accept("bus", "businessobject")) throw unknown(cmd);
        String type = next(), name = next(), rev = next();
        return String.valueOf(query(type, name, rev, null, null, 0).size());
    }

    // ---------------------------------------------------------------- modules
    /** An iteration (1 for the first) of a branch, and a content of a branch. */
    private record Iteration(Store.Branch b, int number) {}
    private record BranchContent(Store.Branch b, String cid) {}

    /** "list module P select ... [dump json]": one record per module, its selects as print module gives them. */
    private String listModules(String pattern) throws MatrixException {
        Output out = output();
        JSONArray json = new JSONArray();
        List<String> lines = new ArrayList<>();
        for (Store.Module m : s.modules.values()) {
            if (!matchesNamePattern(m.name, pattern)) continue;
            Map<String, List<String>> v = moduleValues(m, out.selects.isEmpty() ? List.of("name") : out.selects);
            json.put(selectdata(v));
            lines.add(format(out, "module " + m.name, new ArrayList<>(v.keySet()), new ArrayList<>(v.values()), List.of()));
        }
        return out.json ? json.toString() : String.join(out.recordSep, lines);
    }

    /** {"selectdata": {select: value, or [values] when several}}. */
    private static JSONObject selectdata(Map<String, List<String>> v) {
        JSONObject d = new JSONObject();
        for (Map.Entry<String, List<String>> e : v.entrySet()) d.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : new JSONArray(e.getValue()));
        return new JSONObject().put("selectdata", d);
    }

    /**
     * The values of selects on a module, keyed by their path where each step before the last is named by its value
     * ("branch.iteration.content" gives "branch[main].iteration[2].content"); "*" gives every field of a content.
     */
    private Map<String, List<String>> moduleValues(Store.Module m, List<String> selects) {
        Map<String, List<String>> v = new LinkedHashMap<>();
        for (String sel : selects) moduleWalk(m, "", Select.split(sel), 0, v);
        return v;
    }

    private void moduleWalk(Object item, String prefix, List<String> steps, int i, Map<String, List<String>> into) {
        String name = steps.get(i), arg = null;
        int br = name.indexOf('[');
        if (br >= 0 && name.endsWith("]")) { arg = name.substring(br + 1, name.length() - 1); name = name.substring(0, br); }
        for (Object[] lv : moduleStep(item, name, arg)) {
            if (i < steps.size() - 1) moduleWalk(lv[1], prefix + name + "[" + lv[0] + "].", steps, i + 1, into);
            else if (name.equals("*")) into.computeIfAbsent(prefix + lv[0], k -> new ArrayList<>()).add(String.valueOf(lv[1]));
            else into.computeIfAbsent(prefix + name, k -> new ArrayList<>()).add(String.valueOf(lv[0]));
        }
    }

    /** The {label, item} pairs a step gives on a module, branch, iteration or content (arg: the label to keep). */
    private List<Object[]> moduleStep(Object item, String name, String arg) {
        List<Object[]> l = new ArrayList<>();
        if (item instanceof Store.Module m) {
            if (name.equals("name")) l.add(new Object[] { m.name, m.name });
            if (name.equals("branch"))
                for (Store.Branch b : m.branches) if (arg == null || arg.equals(b.name) || arg.equalsIgnoreCase(b.uuid)) l.add(new Object[] { b.name, b });
        } else if (item instanceof Store.Branch b) {
            if (name.equals("name")) l.add(new Object[] { b.name, b.name });
            if (name.equals("uuid")) l.add(new Object[] { b.uuid, b.uuid });
            if (name.equals("iteration"))
                for (int n = 1; n <= b.iterations.size(); n++) if (arg == null || arg.equals(String.valueOf(n))) l.add(new Object[] { String.valueOf(n), new Iteration(b, n) });
        } else if (item instanceof Iteration it) {
            if (name.equals("content"))
                for (String cid : it.b().iterations.get(it.number() - 1)) if (arg == null || arg.equals(cid)) l.add(new Object[] { cid, new BranchContent(it.b(), cid) });
        } else if (item instanceof BranchContent c) {
            // a content is a business object ("business": its type) or a connection ("relationship": its type)
            String target = c.b().contents.get(c.cid());
            Store.Obj o = s.obj(target);
            Store.Rel r = o == null ? s.rel(target) : null;
            if ((name.equals("physicalid") || name.equals("*")) && (o != null || r != null)) l.add(new Object[] { "physicalid", o != null ? o.physicalid : r.physicalid });
            if ((name.equals("business") || name.equals("*")) && o != null) l.add(new Object[] { "business", o.type });
            if ((name.equals("relationship") || name.equals("*")) && r != null) l.add(new Object[] { "relationship", r.type });
            if (!name.equals("*")) for (Object[] lv : l) lv[0] = lv[1];
        }
        return l;
    }

    // ---------------------------------------------------------------- list
    private String list(String cmd) throws MatrixException {
        String what = next().toLowerCase(Locale.ROOT);
        String pattern = peek() != null && !is(peek(), "select", "dump") ? next() : "*";
        List<String> names = new ArrayList<>();
        switch (what) {
            case "expr": case "expression": names.addAll(s.expressions.keySet()); break;
            case "role": {
                names.addAll(s.roles.keySet());
                for (Store.Person p : s.persons.values())
                    for (String c : p.securityContexts) if (!names.contains("ctx::" + c)) names.add("ctx::" + c);
                break;
            }
            case "user": {
                names.addAll(s.persons.keySet());
                names.addAll(s.roles.keySet());
                for (Store.Person p : s.persons.values())
                    for (String c : p.securityContexts) if (!names.contains("ctx::" + c)) names.add("ctx::" + c);
                break;
            }
            case "person": names.addAll(s.persons.keySet()); break;
            case "dataobject": names.addAll(s.dataobjects.keySet()); break;
            case "module": return listModules(pattern);
            case "application": {
                for (Store.Person p : s.persons.values()) {
                    String a = p.attributes.get("application");
                    if (a != null && !names.contains(a)) names.add(a);
                }
                break;
            }
            default: throw unknown(cmd);
        }
        Output out = output();
        List<String> lines = new ArrayList<>();
        for (String n : names) {
            if (!matchesNamePattern(n, pattern)) continue;
            if (out.selects.isEmpty()) { lines.add(n); continue; }
            List<String> vals = new ArrayList<>();
            for (String sel : out.selects) {
                if (is(sel, "name")) vals.add(n);
                else if (what.equals("dataobject") && is(sel, "value")) vals.add(s.dataobjects.get(n));
                else if (what.startsWith("expr") && is(sel, "value")) vals.add(s.expressions.get(n));
            }
            lines.add(String.join(out.sep, vals));
        }
        return String.join(out.recordSep, lines);
    }

    private static boolean matchesNamePattern(String name, String pattern) {
        for (String p : pattern.split(",")) if (Select.glob(name, p.trim(), false)) return true;
        return false;
    }

    // ---------------------------------------------------------------- modify / add / delete
    private String modify(String cmd) throws MatrixException {
        String what = next().toLowerCase(Locale.ROOT);
        switch (what) {
            case "bus": case "businessobject": return modifyBus(busArg(), cmd);
            case "selectorlist": case "tag": {
                String name = next();
                List<String> l = s.selectors.get(what + ":" + name);
                if (l == null) throw new MatrixException(what + " '" + name + "' does not exist");
                if (!accept("add") || !accept("element") || !accept("selector")) throw unknown(cmd);
                l.add(next());
                return "";
            }
            case "connection": case "rel": case "relationship": {
                String id = next();
                Store.Rel r = s.rel(id);
                if (r == null) throw new MatrixException("Connection '" + id + "' does not exist");
                while (peek() != null) {
                    String k = next();
                    if (is(k, "type")) r.type = next();
                    else if (is(k, "add", "remove") && accept("interface")) {
                        String i = next();
                        if (is(k, "add")) { if (!r.interfaces.contains(i)) r.interfaces.add(i); } else r.interfaces.remove(i);
                    } else {
                        String a = attrName(k);
                        if (!r.attributes.containsKey(a) && !s.attributeDefs.containsKey(a))
                            throw new MatrixException("Attribute '" + a + "' does not exist on connection " + r.id);
                        r.attributes.put(a, next());
                    }
                }
                r.modified = Store.now();
                return "";
            }
            case "person": {
                String name = next();
                Store.Person p = s.person(name);
                if (p == null) throw new MatrixException("Person '" + name + "' does not exist");
                while (peek() != null) {
                    String k = next();
                    if (is(k, "assign")) {
                        accept("role");
                        String r = next();
                        if (r.startsWith("ctx::")) { if (!p.securityContexts.contains(r.substring(5))) p.securityContexts.add(r.substring(5)); }
                        else if (!p.roles.contains(r)) p.roles.add(r);
                    } else if (is(k, "application")) p.attributes.put("application", next());
                    else throw new MatrixException("stand-in MQL: modify person option not supported: " + k);
                }
                return "";
            }
            case "role": {
                String name = next();
                Store.Role r = s.roles.get(name);
                if (r == null) throw new MatrixException("Role '" + name + "' does not exist");
                while (peek() != null) {
                    String k = next();
                    if (is(k, "hidden")) r.properties.put("hidden", "TRUE");
                    else if (is(k, "nothidden", "!hidden")) r.properties.put("hidden", "FALSE");
                    else if (is(k, "parent")) r.parent = next();
                    else throw new MatrixException("stand-in MQL: modify role option not supported: " + k);
                }
                return "";
            }
            case "dataobject": {
                String name = next();
                if (!s.dataobjects.containsKey(name)) throw new MatrixException("Dataobject '" + name + "' does not exist");
                if (accept("value")) s.dataobjects.put(name, next());
                autocommit(name);
                return "";
            }
            case "expr": case "expression": {
                String name = next();
                if (!s.expressions.containsKey(name)) throw new MatrixException("Expression '" + name + "' does not exist");
                if (accept("value")) s.expressions.put(name, next());
                return "";
            }
            default: throw unknown(cmd);
        }
    }

    private static String attrName(String k) {
        if (k.startsWith("attribute[") && k.endsWith("]")) return k.substring(10, k.length() - 1);
        return k;
    }

    private String modifyBus(Store.Obj o, String cmd) throws MatrixException {
        while (peek() != null) {
            String k = next();
            if (is(k, "add", "remove")) {
                boolean add = is(k, "add");
                String w = next();
                if (is(w, "ownership")) ownership(o, add);
                else if (is(w, "interface")) {
                    String i = next();
                    if (add) { if (!o.interfaces.contains(i)) o.interfaces.add(i); }
                    else o.interfaces.remove(i);
                    Store.InterfaceDef d = s.interfaces.get(i);
                    if (d != null) for (String a : d.attributes) {
                        if (add) o.attributes.putIfAbsent(a, s.defaultValue(a)); else o.attributes.remove(a);
                    }
                } else if (is(w, "history") && add) {
                    String h = next();
                    String comment = accept("comment") ? next() : "";
                    o.history.add(h + " - user: " + user() + "  time: " + Store.now() + "  state: " + o.current + (comment.isEmpty() ? "" : "  comment: " + comment));
                } else throw unknown(cmd);
            } else if (is(k, "owner")) o.owner = next();
            else if (is(k, "organization")) o.organization = next();
            else if (is(k, "project")) o.project = next();
            else if (is(k, "description")) o.description = next();
            else if (is(k, "name")) o.name = next();
            else if (is(k, "revision")) o.revision = next();
            else if (is(k, "policy")) o.policy = next();
            else if (is(k, "vault")) o.vault = next();
            else if (is(k, "type")) o.type = next();
            else if (is(k, "current")) s.setState(o, next(), "change state", user());
            else if (is(k, "reserve")) { o.reserved = true; o.reservedby = user(); if (accept("comment")) next(); }
            else if (is(k, "unreserve")) { o.reserved = false; o.reservedby = ""; }
            else {
                String a = attrName(k);
                if (!o.attributes.containsKey(a) && !s.attributeDefs.containsKey(a))
                    throw new MatrixException("Attribute '" + a + "' does not exist on business object " + o.type + " " + o.name + " " + o.revision);
                o.attributes.put(a, next());
            }
        }
        o.modified = Store.now();
        return "";
    }

    /** "add|remove ownership (bus ID | rel ID | ORG PROJECT) for COMMENT [as ACCESS, ...]"; an ORG or PROJECT "-" is left blank. */
    private void ownership(Store.Obj o, boolean add) throws MatrixException {
        String org, project;
        String k = next();
        if (is(k, "bus", "businessobject")) {
            Store.Obj from = s.obj(next());
            if (from == null) throw new MatrixException("Business Object does not exist");
            org = from.organization;
            project = from.project;
        } else if (is(k, "rel", "relationship", "connection")) {
            Store.Rel r = s.rel(next());
            Store.Obj from = r == null ? null : s.obj(r.from);
            if (from == null) throw new MatrixException("Connection does not exist");
            org = from.organization;
            project = from.project;
        } else {
            org = Select.blank(k);
            project = Select.blank(next());
        }
        String comment = accept("for") ? next() : "";
        // the access words ("read, show" or "read,show") up to the first one that no comma follows
        List<String> acc = new ArrayList<>();
        if (accept("as")) {
            String w;
            do {
                w = next();
                for (String a : w.split(",")) if (!a.isBlank()) acc.add(a.trim());
            } while (w.endsWith(",") && peek() != null);
        }
        if (add) {
            // the accesses join those of the entry, or make a new one (all when none is named)
            for (Store.Ownership w : o.ownership)
                if (w.organization.equals(org) && w.project.equals(project) && w.comment.equals(comment)) {
                    for (String a : acc) if (!List.of(w.access.split(",")).contains(a)) w.access += "," + a;
                    return;
                }
            Store.Ownership w = new Store.Ownership();
            w.organization = org; w.project = project; w.comment = comment; w.access = acc.isEmpty() ? "all" : String.join(",", acc);
            o.ownership.add(w);
        } else {
            // the accesses named leave the entry, which goes when none is left or none is named
            for (java.util.Iterator<Store.Ownership> i = o.ownership.iterator(); i.hasNext();) {
                Store.Ownership w = i.next();
                if (!w.organization.equals(org) || !w.project.equals(project) || !comment.isEmpty() && !w.comment.equals(comment)) continue;
                List<String> left = new ArrayList<>(List.of(w.access.split(",")));
                left.removeAll(acc);
                w.access = String.join(",", left);
                if (acc.isEmpty() || w.access.isEmpty()) i.remove();
            }
        }
    }

    private String add(String cmd) throws MatrixException {
        String what = next().toLowerCase(Locale.ROOT);
        switch (what) {
            case "role": {
                String name = next();
                if (s.roles.containsKey(name)) throw new MatrixException("Role '" + name + "' already exists");
                Store.Role r = new Store.Role();
                r.name = name;
                while (peek() != null) {
                    String k = next();
                    if (is(k, "parent")) r.parent = next();
                    else if (is(k, "asaproject")) r.isProject = true;
                    else if (is(k, "asanorg")) r.isOrganization = true;
                    else if (is(k, "maturity")) r.properties.put("maturity", next());
                    else if (is(k, "hidden")) r.properties.put("hidden", "TRUE");
                    else throw new MatrixException("stand-in MQL: add role option not supported: " + k);
                }
                s.roles.put(name, r);
                return "";
            }
            case "selectorlist": case "tag": {
                String name = next();
                if (s.selectors.putIfAbsent(what + ":" + name, new ArrayList<>()) != null) throw new MatrixException(what + " '" + name + "' already exists");
                List<String> properties = new ArrayList<>();
                while (accept("property")) properties.add(next());
                if (peek() != null) throw unknown(cmd);
                s.selectorProperties.put(what + ":" + name, properties);
                return "";
            }
            case "dataobject": {
                String name = next();
                if (s.dataobjects.containsKey(name)) throw new MatrixException("Dataobject '" + name + "' already exists");
                s.dataobjects.put(name, accept("value") ? next() : "");
                autocommit(name);
                return "";
            }
            case "expr": case "expression": {
                String name = next();
                if (s.expressions.containsKey(name)) throw new MatrixException("Expression '" + name + "' already exists");
                s.expressions.put(name, accept("value") ? next() : "");
                return "";
            }
            default: throw unknown(cmd);
        }
    }

    private String delete(String cmd) throws MatrixException {
        String what = next().toLowerCase(Locale.ROOT);
        switch (what) {
            case "selectorlist": case "tag": {
                String name = next();
                if (s.selectors.remove(what + ":" + name) == null) throw new MatrixException(what + " '" + name + "' does not exist");
                s.selectorProperties.remove(what + ":" + name);
                return "";
            }
            case "dataobject": {
                String name = next();
                if (s.dataobjects.remove(name) == null) throw new MatrixException("Dataobject '" + name + "' does not exist");
                autocommit(name);
                return "";
            }
            default: throw unknown(cmd);
        }
    }

    /** A dataobject written outside a transaction stays when another session aborts. */
    private void autocommit(String dataobject) {
        boolean active = false;
        try { active = ctx != null && ctx.isTransactionActive(); } catch (MatrixException e) { /* inactive */ }
        if (!active) s.autocommitted(dataobject);
    }

    private String setContext() throws MatrixException {
        if (ctx == null) throw new MatrixException("stand-in MQL: set context needs a context");
        // The password and sandbox values are read and dropped in this stub, so any password lets
        // the context take the user; on the platform, set context checks the password given for
        // that user.
        while (peek() != null) {
            String k = next();
            if (is(k, "user")) {
                String u = next();
                if (s.person(u) == null) throw new MatrixException("Person '" + u + "' does not exist");
                ctx.setUser(u);
            } else if (is(k, "role")) ctx.setRole(next());
            else if (is(k, "vault")) ctx.setVault(next());
            else if (is(k, "profile")) ctx.setCustomData(PROFILE, next());
            else if (is(k, "password", "sandbox")) next();
            else throw new MatrixException("stand-in MQL: set context option not supported: " + k);
        }
        return "";
    }

    // ---------------------------------------------------------------- expand
    private String expand() throws MatrixException {
        Store.Obj root = busArg();
        boolean from = false, to = false;
        String relPattern = "*", typePattern = "*", where = null;
        int recurse = 1, limit = 0;
        List<String> busSel = new ArrayList<>(), relSel = new ArrayList<>();
        boolean dump = false, terse = false;
        String sep = " ";
        while (peek() != null) {
            String k = next();
            if (is(k, "from")) from = true;
            else if (is(k, "to")) to = true;
            else if (is(k, "relationship", "rel")) relPattern = next();
            else if (is(k, "type")) typePattern = next();
            else if (is(k, "recurse")) {
                accept("to");
                String n = next();
                recurse = n.equalsIgnoreCase("all") ? 0 : Integer.parseInt(n);
            } else if (is(k, "limit")) limit = Integer.parseInt(next());
            else if (is(k, "where")) where = next();
            else if (is(k, "select")) {
                String which = next();
                List<String> into = is(which, "rel", "relationship") ? relSel : busSel;
                while (peek() != null && !is(peek(), "dump", "select", "terse", "recordseparator")) into.add(next());
            } else if (is(k, "dump")) {
                dump = true;
                if (peek() != null && !is(peek(), "terse", "recordseparator")) sep = next();
            } else if (is(k, "terse")) terse = true;
            else throw new MatrixException("stand-in MQL: expand option not supported: " + k);
        }
        if (!from && !to) { from = true; to = true; }
        List<String> lines = new ArrayList<>();
        for (Expand.Hop h : Expand.run(ctx, root, relPattern, typePattern, to, from, recurse, where, null, limit, false, true)) {
            Store.Rel r = h.rel();
            Store.Obj other = h.target();
            List<String> f = new ArrayList<>(List.of(String.valueOf(h.level()), r.type, h.toSide() ? "to" : "from"));
            if (terse) f.add(other.id);
            else f.addAll(List.of(other.type, other.name, other.revision));
            for (String sel : busSel) f.addAll(Select.eval(ctx, other, sel));
            for (String sel : relSel) f.addAll(Select.eval(ctx, r, sel));
            lines.add(String.join(sep, f));
        }
        return String.join("\n", lines);
    }
}
