// Stand-in for the platform's database: the one in-memory store behind every stand-in class of stubs/.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the stand-in platform: schema (types, relationship types, interfaces, policies),
 * people (persons, roles, security contexts), expressions and pages, and the instances
 * (business objects and connections). Loaded once per JVM from the JSON file named by the system
 * property {@code enovia.standin.data} (default {@code stubs/data/sample.json}).
 */
public final class Store {

    public static final String DATA_PROPERTY = "enovia.standin.data";
    private static Store instance;

    // ---------------------------------------------------------------- schema
    /** What a type, a relationship type and an interface have in common: a parent, attributes, properties. */
    public static class SchemaDef {
        public String name, parent;
        public final List<String> attributes = new ArrayList<>();
        public final Map<String, String> properties = new LinkedHashMap<>();
    }

    public static final class TypeDef extends SchemaDef {
        public final List<String> policies = new ArrayList<>();
    }

    public static final class RelTypeDef extends SchemaDef {
        public final List<String> toTypes = new ArrayList<>();
    }

    public static final class InterfaceDef extends SchemaDef {
        public final List<String> types = new ArrayList<>();
    }

    public static final class AttrDef {
        public String name, type = "string", defaultValue = "";
    }

    public static final class Signature {
        public String name, toState;
        public boolean approved, rejected, ignored;
    }

    public static final class StateDef {
        public String name;
        public boolean revisionable = true, published, enforce;
        public final List<Signature> signatures = new ArrayList<>();
        /** state name -> policy name of a branch out of this state */
        public final Map<String, String> branches = new LinkedHashMap<>();
        public final Map<String, String> properties = new LinkedHashMap<>();
        /** the version intents (E, S, F, D...) a version in this state allows; none named: E, S, F and D */
        public final List<String> intents = new ArrayList<>();
    }

    public static final class PolicyDef {
        public String name;
        public String sequence = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
        public String minorSequence = "";
        public final List<String> types = new ArrayList<>();
        public final List<StateDef> states = new ArrayList<>();
        public final Map<String, String> properties = new LinkedHashMap<>();

        public StateDef state(String n) {
            for (StateDef s : states) if (s.name.equals(n)) return s;
            return null;
        }

        public int index(String n) {
            for (int i = 0; i < states.size(); i++) if (states.get(i).name.equals(n)) return i;
            return -1;
        }

        public List<String> sequenceList() {
            List<String> l = new ArrayList<>();
            for (String s : sequence.split(",")) if (!s.isBlank()) l.add(s.trim());
            return l;
        }
    }

    public static final class Person {
        public String name, fullName = "", email = "", organization = "", project = "";
        public final List<String> securityContexts = new ArrayList<>();
        public final List<String> roles = new ArrayList<>();
        public final Map<String, String> attributes = new LinkedHashMap<>();
    }

    public static final class Role {
        public String name, parent;
        public boolean isOrganization, isProject;
        public final Map<String, String> properties = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- instances
    public static final class Ownership {
        public String organization = "", project = "", comment = "", access = "all";

        Ownership copy() {
            Ownership o = new Ownership();
            o.organization = organization; o.project = project; o.comment = comment; o.access = access;
            return o;
        }
    }

    public static final class Obj {
        public String id, physicalid, logicalid, majorid, versionid, type, name, revision, policy, current;
        public String owner = "", organization = "", project = "", vault = "vplm", description = "";
        public String originated, modified, locker = "", reservedby = "";
        public boolean locked, reserved;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<String> interfaces = new ArrayList<>();
        public final List<String> history = new ArrayList<>();
        public final List<Ownership> ownership = new ArrayList<>();
        /** the versions it was made from: physical id -> code of the link's meaning (versioning engine) */
        public final Map<String, String> ancestors = new LinkedHashMap<>();
        /** position in the revision chain of its (type, name) */
        public int revIndex;
        /** minor revision (version) number within its major revision */
        public int minorOrder;

        public Obj copy() {
            Obj o = new Obj();
            o.id = id; o.physicalid = physicalid; o.logicalid = logicalid; o.majorid = majorid; o.versionid = versionid;
            o.type = type; o.name = name; o.revision = revision; o.policy = policy; o.current = current;
            o.owner = owner; o.organization = organization; o.project = project; o.vault = vault;
            o.description = description; o.originated = originated; o.modified = modified; o.locker = locker;
            o.reservedby = reservedby; o.locked = locked; o.reserved = reserved;
            o.attributes.putAll(attributes); o.interfaces.addAll(interfaces); o.history.addAll(history);
            for (Ownership w : ownership) o.ownership.add(w.copy());
            o.revIndex = revIndex; o.minorOrder = minorOrder;
            o.ancestors.putAll(ancestors);
            return o;
        }
    }

    public static final class Rel {
        public String id, physicalid, type, from, to;
        public String originated, modified;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final List<String> interfaces = new ArrayList<>();

        public Rel copy() {
            Rel r = new Rel();
            r.id = id; r.physicalid = physicalid; r.type = type; r.from = from; r.to = to;
            r.originated = originated; r.modified = modified;
            r.attributes.putAll(attributes); r.interfaces.addAll(interfaces);
            return r;
        }
    }

    public final Map<String, TypeDef> types = new LinkedHashMap<>();
    public final Map<String, RelTypeDef> relTypes = new LinkedHashMap<>();
    public final Map<String, InterfaceDef> interfaces = new LinkedHashMap<>();
    public final Map<String, AttrDef> attributeDefs = new LinkedHashMap<>();
    public final Map<String, PolicyDef> policies = new LinkedHashMap<>();
    public final Map<String, Person> persons = new LinkedHashMap<>();
    public final Map<String, Role> roles = new LinkedHashMap<>();
    public final Map<String, String> expressions = new LinkedHashMap<>();
    public final Map<String, String> pages = new LinkedHashMap<>();
    /** dataobjects: name -> content */
    public final Map<String, String> dataobjects = new LinkedHashMap<>();
    public final List<String> transactionListeners = new ArrayList<>();
    /** the class the platform calls to promote the content of a completed route (RouteContentPromotion), or null */
    public String routeContentPromotion;
    /** commands (vplm::...): name -> the roles given access to it */
    public final Map<String, List<String>> commands = new LinkedHashMap<>();
    public final Map<String, String> properties = new LinkedHashMap<>();
    public String vault = "vplm";

    // ---------------------------------------------------------------- modules (module, iteration, branch)
    /** A module: branches whose contents are business objects or connections of the store. */
    public static final class Module {
        public String name;
        public final List<Branch> branches = new ArrayList<>();
    }

    public static final class Branch {
        public String name, uuid;
        /** content id -> id or physical id of the business object or connection */
        public final Map<String, String> contents = new LinkedHashMap<>();
        /** the content ids of each iteration, iteration 1 first */
        public final List<List<String>> iterations = new ArrayList<>();
    }

    /** Where an object or connection stands in a module: module, branch, content id. */
    public record Content(Module module, Branch branch, String cid) {
        /** The last iteration holding the content (1 for the first). */
        public int iteration() {
            for (int i = branch.iterations.size(); i > 0; i--) if (branch.iterations.get(i - 1).contains(cid)) return i;
            return 0;
        }
    }

    public final Map<String, Module> modules = new LinkedHashMap<>();
    /** selector lists and tags ("selectorlist:NAME", "tag:NAME", as a context profile names them) -> their selectors */
    public final Map<String, List<String>> selectors = new LinkedHashMap<>();
    /** the same selector lists and tags -> the properties they were added with ("add tag T property P") */
    public final Map<String, List<String>> selectorProperties = new LinkedHashMap<>();

    /** The id of what a content id names ("cid:CID" or "cid:CID/BRANCHUUID"), or null. */
    private String contentTarget(String cid) {
        String[] k = cid.substring(4).split("/");
        for (Module m : modules.values())
            for (Branch b : m.branches)
                if ((k.length < 2 || b.uuid.equalsIgnoreCase(k[1])) && b.contents.containsKey(k[0])) return b.contents.get(k[0]);
        return null;
    }

    /** The module content that is this object or connection (by id or physical id), or null. */
    public synchronized Content content(String id, String physicalid) {
        for (Module m : modules.values())
            for (Branch b : m.branches)
                for (Map.Entry<String, String> e : b.contents.entrySet())
                    if (e.getValue().equals(id) || e.getValue().equalsIgnoreCase(physicalid)) return new Content(m, b, e.getKey());
        return null;
    }

    /** The business objects held by the branches the selectors name ("MODULE/BRANCH" or "MODULE/BRANCHUUID[/ITERATION]"), by all when null. */
    public synchronized List<Obj> moduleContents(List<String> selectorList) {
        List<Obj> l = new ArrayList<>();
        for (Module m : modules.values())
            for (Branch b : m.branches) {
                if (selectorList != null && selectorList.stream().map(x -> x.split("/")).noneMatch(
                        k -> k.length > 1 && k[0].equals(m.name) && (k[1].equals(b.name) || k[1].equalsIgnoreCase(b.uuid)))) continue;
                for (String id : b.contents.values()) {
                    Obj o = obj(id);
                    if (o != null && !l.contains(o)) l.add(o);
                }
            }
        return l;
    }

    private Map<String, Obj> objects = new LinkedHashMap<>();
    private Map<String, Rel> rels = new LinkedHashMap<>();
    private long counter = 1000;

    // ---------------------------------------------------------------- access
    public static synchronized Store get() {
        if (instance == null) instance = load(dataPath());
        return instance;
    }

    /** Loads the data file again (tests point the property at their own file first). */
    public static synchronized Store reload() {
        instance = load(dataPath());
        return instance;
    }

    static Path dataPath() {
        String p = System.getProperty(DATA_PROPERTY);
        return Path.of(p == null || p.isBlank() ? "stubs/data/sample.json" : p);
    }

    public static String now() {
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
    }

    public synchronized String newId() {
        counter++;
        return String.format("%d.%d.%d.%d", 20000 + counter % 7, counter, 30000 + counter % 13, counter * 7 % 10000);
    }

    public static String newPhysicalId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- objects
    /** The object with this id or physical id (or module content id "cid:..."), or null. */
    public synchronized Obj obj(String idOrPid) {
        if (idOrPid == null) return null;
        if (idOrPid.startsWith("cid:")) return obj(contentTarget(idOrPid));
        Obj o = objects.get(idOrPid);
        if (o != null) return o;
        for (Obj x : objects.values()) if (idOrPid.equalsIgnoreCase(x.physicalid)) return x;
        return null;
    }

    public synchronized Obj find(String type, String name, String revision) {
        for (Obj o : objects.values())
            if (o.type.equals(type) && o.name.equals(name) && (revision == null || o.revision.equals(revision))) return o;
        return null;
    }

    public synchronized List<Obj> objects() {
        return new ArrayList<>(objects.values());
    }

    /**
     * Creates the object even when one with the same type, name and revision already exists, so
     * find then returns whichever of them comes first; the platform refuses to create a second
     * business object with the same type, name and revision.
     */
    public synchronized Obj create(String type, String name, String revision, String policy, String owner) {
        Obj o = new Obj();
        o.id = newId();
        o.physicalid = newPhysicalId();
        o.logicalid = o.physicalid;
        o.majorid = o.physicalid;
        o.versionid = o.physicalid;
        o.type = type;
        o.name = name;
        o.policy = policy != null ? policy : defaultPolicy(type);
        PolicyDef p = policies.get(o.policy);
        o.revision = revision != null ? revision : (p != null && !p.sequenceList().isEmpty() ? p.sequenceList().get(0) : "");
        o.current = p != null && !p.states.isEmpty() ? p.states.get(0).name : "";
        o.owner = owner == null ? "" : owner;
        Person op = persons.get(o.owner);
        if (op != null) { o.organization = op.organization; o.project = op.project; }
        o.vault = vault;
        o.originated = o.modified = now();
        TypeDef t = types.get(type);
        for (String a : allAttributes(type)) o.attributes.put(a, defaultValue(a));
        o.revIndex = revisions(o).size();
        objects.put(o.id, o);
        o.history.add("create - user: " + o.owner + "  time: " + o.originated + "  state: " + o.current);
        return o;
    }

    public synchronized void delete(Obj o) {
        objects.remove(o.id);
        rels.values().removeIf(r -> r.from.equals(o.id) || r.to.equals(o.id));
    }

    public String defaultPolicy(String type) {
        for (String t = type; t != null; t = types.containsKey(t) ? types.get(t).parent : null) {
            TypeDef d = types.get(t);
            if (d != null && !d.policies.isEmpty()) return d.policies.get(0);
            for (PolicyDef p : policies.values()) if (p.types.contains(t)) return p.name;
        }
        return policies.isEmpty() ? "" : policies.keySet().iterator().next();
    }

    public String defaultValue(String attr) {
        AttrDef d = attributeDefs.get(attr);
        return d == null ? "" : d.defaultValue;
    }

    /** The attributes of a type, relationship type or interface, its parents' first. */
    public List<String> allAttributes(String type) {
        LinkedList<String> chain = new LinkedList<>();
        for (String t = type; t != null && schema(t) != null; t = schema(t).parent) chain.addFirst(t);
        List<String> l = new ArrayList<>();
        for (String t : chain) for (String a : schema(t).attributes) if (!l.contains(a)) l.add(a);
        return l;
    }

    /** The type, relationship type or interface of this name, or null. */
    private SchemaDef schema(String t) {
        if (types.containsKey(t)) return types.get(t);
        return relTypes.containsKey(t) ? relTypes.get(t) : interfaces.get(t);
    }

    public boolean isKindOf(String type, String parent) {
        if (type == null || parent == null) return false;
        for (String t = type; t != null; t = schema(t) == null ? null : schema(t).parent)
            if (t.equals(parent)) return true;
        return false;
    }

    /** The type and all its sub types. */
    public List<String> derivatives(String type) {
        List<String> l = new ArrayList<>();
        for (String t : types.keySet()) if (isKindOf(t, type)) l.add(t);
        for (String t : relTypes.keySet()) if (isKindOf(t, type)) l.add(t);
        return l;
    }

    /** All revisions of the object's family (same type and name), in revision order. */
    public synchronized List<Obj> revisions(Obj o) {
        List<Obj> l = new ArrayList<>();
        for (Obj x : objects.values()) if (x.type.equals(o.type) && x.name.equals(o.name)) l.add(x);
        l.sort(Comparator.comparingInt((Obj x) -> x.revIndex).thenComparingInt(x -> x.minorOrder));
        return l;
    }

    public synchronized Obj previous(Obj o) {
        List<Obj> l = revisions(o);
        int i = l.indexOf(o);
        return i > 0 ? l.get(i - 1) : null;
    }

    public synchronized Obj next(Obj o) {
        List<Obj> l = revisions(o);
        int i = l.indexOf(o);
        return i >= 0 && i < l.size() - 1 ? l.get(i + 1) : null;
    }

    public synchronized Obj last(Obj o) {
        List<Obj> l = revisions(o);
        return l.isEmpty() ? o : l.get(l.size() - 1);
    }

    /** The revision that follows {@code rev} in the policy's sequence. */
    public String nextRevision(String policy, String rev) {
        PolicyDef p = policies.get(policy);
        List<String> seq = p == null ? List.of() : p.sequenceList();
        int i = seq.indexOf(rev);
        if (i >= 0 && i < seq.size() - 1) return seq.get(i + 1);
        if (rev != null && rev.matches("\\d+")) return String.valueOf(Integer.parseInt(rev) + 1);
        if (rev != null && rev.matches(".*\\.\\d+")) {
            int dot = rev.lastIndexOf('.');
            return rev.substring(0, dot + 1) + (Integer.parseInt(rev.substring(dot + 1)) + 1);
        }
        return (rev == null ? "" : rev) + "1";
    }

    /** Makes the next revision of the object: a copy of its attributes, first state, same family. */
    public synchronized Obj revise(Obj o, String newRevision, String owner) {
        Obj last = last(o);
        Obj n = o.copy();
        n.id = newId();
        n.physicalid = newPhysicalId();
        n.majorid = n.physicalid;
        n.revision = newRevision != null ? newRevision : nextRevision(o.policy, last.revision);
        PolicyDef p = policies.get(n.policy);
        n.current = p != null && !p.states.isEmpty() ? p.states.get(0).name : n.current;
        n.originated = n.modified = now();
        n.locked = false; n.locker = ""; n.reserved = false; n.reservedby = "";
        n.history.clear();
        n.ancestors.clear();
        n.history.add("revise - user: " + owner + "  time: " + n.originated + "  from revision: " + o.revision);
        if (owner != null && !owner.isEmpty()) n.owner = owner;
        n.revIndex = last.revIndex + 1;
        n.minorOrder = 0;
        objects.put(n.id, n);
        return n;
    }

    /** Makes a copy of the object under a new name, first revision, first state. */
    public synchronized Obj copy(Obj o, String newName, String newRevision, String owner) {
        Obj n = o.copy();
        n.id = newId();
        n.physicalid = newPhysicalId();
        n.logicalid = n.majorid = n.versionid = n.physicalid;
        n.name = newName;
        PolicyDef p = policies.get(n.policy);
        n.revision = newRevision != null ? newRevision : (p != null && !p.sequenceList().isEmpty() ? p.sequenceList().get(0) : o.revision);
        n.current = p != null && !p.states.isEmpty() ? p.states.get(0).name : n.current;
        n.originated = n.modified = now();
        n.locked = false; n.locker = ""; n.reserved = false; n.reservedby = "";
        n.history.clear();
        n.ancestors.clear();
        n.history.add("copy - user: " + owner + "  time: " + n.originated + "  from: " + o.type + " " + o.name + " " + o.revision);
        if (owner != null && !owner.isEmpty()) n.owner = owner;
        n.revIndex = 0;
        objects.put(n.id, n);
        return n;
    }

    /** Moves the object to the next state of its policy; false from the last state. */
    public synchronized boolean promote(Obj o, String user) {
        PolicyDef p = policies.get(o.policy);
        if (p == null) return false;
        int i = p.index(o.current);
        if (i < 0 || i >= p.states.size() - 1) return false;
        setState(o, p.states.get(i + 1).name, "promote", user);
        return true;
    }

    /** Moves the object to the previous state of its policy; false from the first state. */
    public synchronized boolean demote(Obj o, String user) {
        PolicyDef p = policies.get(o.policy);
        if (p == null) return false;
        int i = p.index(o.current);
        if (i <= 0) return false;
        setState(o, p.states.get(i - 1).name, "demote", user);
        return true;
    }

    public synchronized void setState(Obj o, String state, String action, String user) {
        String from = o.current;
        o.current = state;
        o.modified = now();
        o.history.add(action + " - user: " + user + "  time: " + o.modified + "  state: " + from + " -> " + state);
    }

    // ---------------------------------------------------------------- connections
    public synchronized Rel rel(String idOrPid) {
        if (idOrPid == null) return null;
        if (idOrPid.startsWith("cid:")) return rel(contentTarget(idOrPid));
        Rel r = rels.get(idOrPid);
        if (r != null) return r;
        for (Rel x : rels.values()) if (idOrPid.equalsIgnoreCase(x.physicalid)) return x;
        return null;
    }

    public synchronized List<Rel> rels() {
        return new ArrayList<>(rels.values());
    }

    /**
     * Connects any two objects whatever their types, because neither end is checked against the
     * relationship type's allowed types (toTypes); the platform refuses a connection whose end has
     * a type the relationship does not allow. Only the relationship type's own attributes get
     * defaults here, not those it inherits from a parent, which allAttributes would add and the
     * platform gives a connection.
     */
    public synchronized Rel connect(String type, Obj from, Obj to) {
        Rel r = new Rel();
        r.id = newId();
        r.physicalid = newPhysicalId();
        r.type = type;
        r.from = from.id;
        r.to = to.id;
        r.originated = r.modified = now();
        RelTypeDef d = relTypes.get(type);
        if (d != null) for (String a : d.attributes) r.attributes.put(a, defaultValue(a));
        rels.put(r.id, r);
        return r;
    }

    public synchronized void disconnect(Rel r) {
        rels.remove(r.id);
    }

    /** Connections from the object (the object is their "from" end). */
    public synchronized List<Rel> relsFrom(Obj o) {
        List<Rel> l = new ArrayList<>();
        for (Rel r : rels.values()) if (r.from.equals(o.id)) l.add(r);
        return l;
    }

    /** Connections to the object (the object is their "to" end). */
    public synchronized List<Rel> relsTo(Obj o) {
        List<Rel> l = new ArrayList<>();
        for (Rel r : rels.values()) if (r.to.equals(o.id)) l.add(r);
        return l;
    }

    // ---------------------------------------------------------------- people
    public Person person(String name) {
        return persons.get(name);
    }

    public String firstPerson() {
        return persons.isEmpty() ? "" : persons.keySet().iterator().next();
    }

    // ---------------------------------------------------------------- transactions
    /** A copy of the instances, for a transaction to restore on abort. */
    public synchronized Object snapshot() {
        Map<String, Obj> o = new LinkedHashMap<>();
        for (Map.Entry<String, Obj> e : objects.entrySet()) o.put(e.getKey(), e.getValue().copy());
        Map<String, Rel> r = new LinkedHashMap<>();
        for (Map.Entry<String, Rel> e : rels.entrySet()) r.put(e.getKey(), e.getValue().copy());
        return new Object[] { o, r, new LinkedHashMap<>(dataobjects), dataobjectWrites };
    }

    /** dataobject name -> stamp of its last write made outside any transaction (autocommitted). */
    private final Map<String, Long> autocommitted = new HashMap<>();
    private long dataobjectWrites;

    /** A dataobject written by a session without a transaction: another session's abort does not undo it. */
    public synchronized void autocommitted(String dataobject) {
        autocommitted.put(dataobject, ++dataobjectWrites);
    }

    /** The ids of the objects held in a snapshot (for the transaction report). */
    @SuppressWarnings("unchecked")
    public static Set<String> objectIds(Object snapshot) {
        return new LinkedHashSet<>(((Map<String, Obj>) ((Object[]) snapshot)[0]).keySet());
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        objects = (Map<String, Obj>) s[0];
        rels = (Map<String, Rel>) s[1];
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, Long> e : autocommitted.entrySet())
            if (e.getValue() > (Long) s[3]) kept.put(e.getKey(), dataobjects.get(e.getKey()));
        dataobjects.clear();
        dataobjects.putAll((Map<String, String>) s[2]);
        for (Map.Entry<String, String> e : kept.entrySet())
            if (e.getValue() == null) dataobjects.remove(e.getKey()); else dataobjects.put(e.getKey(), e.getValue());
    }

    // ---------------------------------------------------------------- loading
    static Store load(Path path) {
        try {
            return parse(new JSONObject(Files.readString(path, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file not readable: " + path.toAbsolutePath(), e);
        }
    }

    private static List<String> strings(JSONObject j, String key) {
        List<String> l = new ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    private static void strMap(JSONObject j, String key, Map<String, String> into) {
        JSONObject m = j.optJSONObject(key);
        if (m != null) for (String k : m.keySet()) into.put(k, String.valueOf(m.get(k)));
    }

    private static JSONArray arr(JSONObject j, String key) {
        JSONArray a = j.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** Reads the name, parent, attributes and properties of a type, relationship type or interface. */
    private static <D extends SchemaDef> D schema(JSONObject t, D d) {
        d.name = t.getString("name");
        d.parent = t.optString("parent", null);
        d.attributes.addAll(strings(t, "attributes"));
        strMap(t, "properties", d.properties);
        return d;
    }

    static Store parse(JSONObject j) {
        Store s = new Store();
        s.vault = j.optString("vault", "vplm");
        strMap(j, "properties", s.properties);
        for (Object x : arr(j, "attributes")) {
            JSONObject a = (JSONObject) x;
            AttrDef d = new AttrDef();
            d.name = a.getString("name");
            d.type = a.optString("type", "string");
            d.defaultValue = a.optString("default", "");
            s.attributeDefs.put(d.name, d);
        }
        for (Object x : arr(j, "types")) {
            JSONObject t = (JSONObject) x;
            TypeDef d = schema(t, new TypeDef());
            d.policies.addAll(strings(t, "policies"));
            s.types.put(d.name, d);
        }
        for (Object x : arr(j, "relationships")) {
            JSONObject t = (JSONObject) x;
            RelTypeDef d = schema(t, new RelTypeDef());
            d.toTypes.addAll(strings(t, "to"));
            s.relTypes.put(d.name, d);
        }
        for (Object x : arr(j, "interfaces")) {
            JSONObject t = (JSONObject) x;
            InterfaceDef d = schema(t, new InterfaceDef());
            d.types.addAll(strings(t, "types"));
            s.interfaces.put(d.name, d);
        }
        for (Object x : arr(j, "policies")) {
            JSONObject t = (JSONObject) x;
            PolicyDef p = new PolicyDef();
            p.name = t.getString("name");
            p.sequence = t.optString("sequence", p.sequence);
            p.minorSequence = t.optString("minorsequence", "");
            p.types.addAll(strings(t, "types"));
            strMap(t, "properties", p.properties);
            for (Object y : arr(t, "states")) {
                JSONObject st = (JSONObject) y;
                StateDef sd = new StateDef();
                sd.name = st.getString("name");
                sd.revisionable = st.optBoolean("revisionable", true);
                sd.published = st.optBoolean("published", false);
                sd.enforce = st.optBoolean("enforce", false);
                strMap(st, "branches", sd.branches);
                strMap(st, "properties", sd.properties);
                sd.intents.addAll(strings(st, "intents"));
                for (Object z : arr(st, "signatures")) {
                    JSONObject sg = (JSONObject) z;
                    Signature g = new Signature();
                    g.name = sg.getString("name");
                    g.toState = sg.optString("to", null);
                    g.approved = sg.optBoolean("approved", false);
                    g.rejected = sg.optBoolean("rejected", false);
                    g.ignored = sg.optBoolean("ignored", false);
                    sd.signatures.add(g);
                }
                p.states.add(sd);
            }
            s.policies.put(p.name, p);
        }
        for (Object x : arr(j, "roles")) {
            JSONObject t = (JSONObject) x;
            Role r = new Role();
            r.name = t.getString("name");
            r.parent = t.optString("parent", null);
            r.isOrganization = t.optBoolean("organization", false);
            r.isProject = t.optBoolean("project", false);
            strMap(t, "properties", r.properties);
            s.roles.put(r.name, r);
        }
        for (Object x : arr(j, "persons")) {
            JSONObject t = (JSONObject) x;
            Person p = new Person();
            p.name = t.getString("name");
            p.fullName = t.optString("fullname", p.name);
            p.email = t.optString("email", "");
            p.securityContexts.addAll(strings(t, "securityContexts"));
            p.roles.addAll(strings(t, "roles"));
            strMap(t, "attributes", p.attributes);
            if (!p.securityContexts.isEmpty()) {
                String[] sc = p.securityContexts.get(0).split("\\.", 3);
                if (sc.length == 3) { p.organization = sc[1]; p.project = sc[2]; }
            }
            p.organization = t.optString("organization", p.organization);
            p.project = t.optString("project", p.project);
            s.persons.put(p.name, p);
        }
        strMap(j, "expressions", s.expressions);
        strMap(j, "pages", s.pages);
        strMap(j, "dataobjects", s.dataobjects);
        s.transactionListeners.addAll(strings(j, "transactionListeners"));
        s.routeContentPromotion = j.optString("routeContentPromotion", null);
        JSONObject cmds = j.optJSONObject("commands");
        if (cmds != null) for (String k : cmds.keySet()) s.commands.put(k, strings(cmds, k));
        for (Object x : arr(j, "businessObjects")) {
            JSONObject t = (JSONObject) x;
            Obj o = new Obj();
            o.type = t.getString("type");
            o.name = t.getString("name");
            o.policy = t.optString("policy", s.defaultPolicy(o.type));
            PolicyDef p = s.policies.get(o.policy);
            o.revision = t.optString("revision", p != null && !p.sequenceList().isEmpty() ? p.sequenceList().get(0) : "");
            o.id = t.optString("id", null);
            if (o.id == null) o.id = s.newId();
            o.physicalid = t.optString("physicalid", newPhysicalId());
            o.current = t.optString("current", p != null && !p.states.isEmpty() ? p.states.get(0).name : "");
            o.owner = t.optString("owner", s.firstPerson());
            Person owner = s.persons.get(o.owner);
            o.organization = t.optString("organization", owner == null ? "" : owner.organization);
            o.project = t.optString("project", owner == null ? "" : owner.project);
            o.vault = t.optString("vault", s.vault);
            o.description = t.optString("description", "");
            o.originated = t.optString("originated", now());
            o.modified = t.optString("modified", o.originated);
            o.locked = t.optBoolean("locked", false);
            o.locker = t.optString("locker", "");
            o.reserved = t.optBoolean("reserved", false);
            o.reservedby = t.optString("reservedby", "");
            for (String a : s.allAttributes(o.type)) o.attributes.put(a, s.defaultValue(a));
            strMap(t, "attributes", o.attributes);
            o.interfaces.addAll(strings(t, "interfaces"));
            o.history.addAll(strings(t, "history"));
            for (Object y : arr(t, "ownership")) {
                JSONObject w = (JSONObject) y;
                Ownership ow = new Ownership();
                ow.organization = w.optString("organization", "");
                ow.project = w.optString("project", "");
                ow.comment = w.optString("comment", "");
                ow.access = w.optString("access", "all");
                o.ownership.add(ow);
            }
            o.minorOrder = t.optInt("minororder", 0);
            List<Obj> family = s.revisions(o);
            o.revIndex = t.optInt("revindex", family.size());
            Obj first = family.isEmpty() ? null : family.get(0);
            o.logicalid = t.optString("logicalid", first == null ? o.physicalid : first.logicalid);
            o.majorid = t.optString("majorid", o.physicalid);
            o.versionid = t.optString("versionid", first == null ? o.physicalid : first.versionid);
            s.objects.put(o.id, o);
        }
        for (Object x : arr(j, "connections")) {
            JSONObject t = (JSONObject) x;
            Rel r = new Rel();
            r.type = t.getString("type");
            r.id = t.optString("id", null);
            if (r.id == null) r.id = s.newId();
            r.physicalid = t.optString("physicalid", newPhysicalId());
            Obj from = s.obj(t.getString("from")), to = s.obj(t.getString("to"));
            if (from == null || to == null)
                throw new IllegalStateException("stand-in data: connection " + r.id + " names an unknown object");
            r.from = from.id;
            r.to = to.id;
            r.originated = r.modified = now();
            RelTypeDef d = s.relTypes.get(r.type);
            if (d != null) for (String a : d.attributes) r.attributes.put(a, s.defaultValue(a));
            strMap(t, "attributes", r.attributes);
            r.interfaces.addAll(strings(t, "interfaces"));
            s.rels.put(r.id, r);
        }
        for (Object x : arr(j, "modules")) {
            JSONObject t = (JSONObject) x;
            Module m = new Module();
            m.name = t.getString("name");
            for (Object y : arr(t, "branches")) {
                JSONObject bj = (JSONObject) y;
                Branch b = new Branch();
                b.name = bj.getString("name");
                b.uuid = bj.getString("uuid");
                strMap(bj, "contents", b.contents);
                for (Object z : arr(bj, "iterations")) {
                    List<String> it = new ArrayList<>();
                    for (Object c : (JSONArray) z) it.add(String.valueOf(c));
                    b.iterations.add(it);
                }
                m.branches.add(b);
            }
            s.modules.put(m.name, m);
        }
        return s;
    }
}
