// Stand-in for the platform's com.matrixone.apps.domain.DomainObject: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.State;
import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Select;
import standin.Store;
import standin.Where;

/**
 * A business object of the store with the framework's helpers (selects into maps, expansions, queries,
 * revisions, creation and deletion). Its id may be set after construction (setId, createObject).
 */
public class DomainObject extends BusinessObject implements DomainConstants {
    /** Selects whose values always come back as a StringList in the maps of getInfo/getRelatedObjects. */
    public static final StringList MULTI_VALUE_LIST = new StringList();
    public static final String SELECT_POLICY = "policy";
    public static final String TYPE_ROUTE = "Route";

    private boolean open;

    public DomainObject() {
    }

    public DomainObject(String id) throws FrameworkException {
        standinSetId(id);
    }

    public DomainObject(BusinessObject bo) throws FrameworkException {
        Store.Obj o = bo == null ? null : bo.standinObj();
        if (o != null) {
            standinSetId(o.id);
        } else if (bo != null) {
            try {
                standinSetId(bo.getObjectId());
            } catch (MatrixException e) {
                throw new FrameworkException(e);
            }
        }
    }

    // ------------------------------------------------------------------ identity and store access
    private Store.Obj obj() throws FrameworkException {
        Store.Obj o = standinObj();
        if (o == null) {
            throw new FrameworkException("Business object '" + objectId + "' does not exist");
        }
        return o;
    }

    private static Store.Obj obj(String id) throws FrameworkException {
        Store.Obj o = Store.get().obj(id);
        if (o == null) {
            throw new FrameworkException("Business object '" + id + "' does not exist");
        }
        return o;
    }

    public void setId(String id) throws FrameworkException {
        standinSetId(id);
        open = false;
    }

    public static DomainObject newInstance(Context context) throws FrameworkException {
        return new DomainObject();
    }

    /** An empty DomainObject (to create) when the text names a type of the store, else one for that object id. */
    public static DomainObject newInstance(Context context, String idOrType) throws FrameworkException {
        Store s = Store.get();
        if (idOrType != null && s.obj(idOrType) == null && s.types.containsKey(idOrType)) {
            return new DomainObject();
        }
        return new DomainObject(idOrType);
    }

    // ------------------------------------------------------------------ selects
    static Object value(String select, List<String> values) {
        if (MULTI_VALUE_LIST.contains(select)) {
            StringList l = new StringList();
            l.addAll(values);
            return l;
        }
        // a select not declared multi-valued gives one String, its values joined by the platform's separator (BEL)
        return String.join("\u0007", values);
    }

    /** The values of the selects on the object (a HashMap, as the callers of queries and getInfo expect). */
    static HashMap<String, Object> busMap(Context context, Store.Obj o, List<String> selects) {
        HashMap<String, Object> m = new HashMap<>();
        if (selects != null) {
            for (String s : selects) {
                if (s != null) {
                    m.put(s, value(s, Select.bus(context, o, s)));
                }
            }
        }
        return m;
    }

    /** The map of an id that names no object: every select empty. */
    static HashMap<String, Object> emptyMap(List<String> selects) {
        HashMap<String, Object> m = new HashMap<>();
        if (selects != null) {
            for (String s : selects) {
                if (s != null) {
                    m.put(s, value(s, new ArrayList<>()));
                }
            }
        }
        return m;
    }

    public static String getAttributeSelect(String attribute) {
        return "attribute[" + attribute + "]";
    }

    public String getInfo(Context context, String select) throws FrameworkException {
        return Select.first(Select.bus(context, obj(), select));
    }

    public Map getInfo(Context context, StringList selects) throws FrameworkException {
        return busMap(context, obj(), selects);
    }

    public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
        MapList l = new MapList();
        if (ids != null) {
            for (String id : ids) {
                Store.Obj o = Store.get().obj(id);
                l.add(o == null ? emptyMap(selects) : busMap(context, o, selects));
            }
        }
        return l;
    }

    public String select(Context context, String select) throws FrameworkException {
        return getInfo(context, select);
    }

    public String getAttributeValue(Context context, String attribute) throws FrameworkException {
        return getInfo(context, getAttributeSelect(attribute));
    }

    public AttributeList getAttributes(Context context, StringList attributes) throws FrameworkException {
        Store.Obj o = obj();
        AttributeList l = new AttributeList();
        try {
            for (String a : attributes == null || attributes.isEmpty() ? new ArrayList<>(o.attributes.keySet()) : attributes) {
                if (o.attributes.containsKey(a)) {
                    l.add(new Attribute(new AttributeType(a), o.attributes.get(a)));
                }
            }
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        return l;
    }

    public String getId(Context context) throws FrameworkException {
        return obj().id;
    }

    public String getName(Context context) throws FrameworkException {
        return obj().name;
    }

    public String getType(Context context) throws FrameworkException {
        return obj().type;
    }

    public String getVault(Context context) throws FrameworkException {
        return obj().vault;
    }

    public String getPhysicalId(Context context) throws FrameworkException {
        return obj().physicalid;
    }

    public boolean isKindOf(Context context, String type) throws FrameworkException {
        return Store.get().isKindOf(obj().type, type);
    }

    /** Opens the object; true when this call opened it (the caller closes it then). */
    public boolean openObject(Context context) throws FrameworkException {
        obj();
        boolean opened = !open;
        open = true;
        return opened;
    }

    public boolean isOpen() throws FrameworkException {
        return open;
    }

    /** The basic facts of an object: id, physicalid, type, name, revision, policy, current, owner, vault... */
    public static Map getObjectDetails(Context context, String id) throws FrameworkException {
        Store.Obj o = obj(id);
        HashMap<String, Object> m = new HashMap<>();
        for (String select : List.of("id", "physicalid", "type", "name", "revision", "policy", "current", "owner",
                "organization", "project", "vault", "description", "originated", "modified"))
            m.put(select, Select.first(Select.bus(context, o, select)));
        return m;
    }

    // ------------------------------------------------------------------ queries
    private static MapList find(Context context, String type, String name, String revision, String owner, String vault,
            String where, boolean expandType, StringList selects, int limit) {
        MapList l = new MapList();
        for (Store.Obj o : Store.get().objects()) {
            if (limit > 0 && l.size() >= limit) {
                break;
            }
            boolean typeOk = Select.typeMatches(o.type, type, expandType);
            if (typeOk && patternMatches(o.name, name) && patternMatches(o.revision, revision)
                    && patternMatches(o.owner, owner) && patternMatches(o.vault, vault) && Where.test(context, o, where)) {
                l.add(busMap(context, o, selects));
            }
        }
        return l;
    }

    private static boolean patternMatches(String value, String pattern) {
        if (pattern == null || pattern.isEmpty() || "*".equals(pattern)) {
            return true;
        }
        for (String p : pattern.split(",")) {
            if (Select.glob(value, p.trim(), false)) {
                return true;
            }
        }
        return false;
    }

    public static MapList findObjects(Context context, String type, String vault, String where, StringList selects) throws FrameworkException {
        return find(context, type, "*", "*", "*", vault, where, true, selects, 0);
    }

    /** Query with a limit; the sort keys are selects sorted ascending (as numbers when they are numbers). */
    public static MapList findObjects(Context context, String type, String vault, String where, StringList selects, short limit, StringList sortKeys) throws FrameworkException {
        MapList l = find(context, type, "*", "*", "*", vault, where, true, selects, 0);
        if (sortKeys != null && !sortKeys.isEmpty()) {
            for (String key : sortKeys) {
                l.addSortKey(key, "ascending", "integer");
            }
            l.sort();
        }
        while (limit > 0 && l.size() > limit) {
            l.remove(l.size() - 1);
        }
        return l;
    }

    public static MapList findObjects(Context context, String type, String name, String revision, String owner, String vault, String where, boolean expandType, StringList selects) throws FrameworkException {
        return find(context, type, name, revision, owner, vault, where, expandType, selects, 0);
    }

    public static MapList findObjects(Context context, String type, String name, String revision, String owner, String vault, String where, String queryName, boolean expandType, StringList selects, short limit) throws FrameworkException {
        return find(context, type, name, revision, owner, vault, where, expandType, selects, limit);
    }

    // ------------------------------------------------------------------ expansion
    /**
     * The objects connected to this one: getTo follows the connections this object is the "to" end of,
     * getFrom those it is the "from" end of, down to the level (0: all levels). Each map holds the object
     * selects, the relationship selects, "level", "relationship" (its type) and "direction" ("from"/"to").
     */
    private MapList expand(Context context, String relPattern, String typePattern, StringList objSelects, StringList relSelects,
            boolean getTo, boolean getFrom, int level, String objWhere, String relWhere, int limit) throws FrameworkException {
        MapList out = new MapList();
        expandInto(context, obj(), 1, new HashSet<>(), out, relPattern, typePattern, objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere, limit);
        return out;
    }

    private void expandInto(Context context, Store.Obj from, int depth, Set<String> seen, MapList out, String relPattern, String typePattern,
            StringList objSelects, StringList relSelects, boolean getTo, boolean getFrom, int level, String objWhere, String relWhere, int limit) {
        Store s = Store.get();
        List<Object[]> steps = new ArrayList<>();
        if (getFrom) {
            for (Store.Rel r : s.relsFrom(from)) {
                steps.add(new Object[] { r, s.obj(r.to), "from" });
            }
        }
        if (getTo) {
            for (Store.Rel r : s.relsTo(from)) {
                steps.add(new Object[] { r, s.obj(r.from), "to" });
            }
        }
        for (Object[] step : steps) {
            if (limit > 0 && out.size() >= limit) {
                return;
            }
            Store.Rel r = (Store.Rel) step[0];
            Store.Obj other = (Store.Obj) step[1];
            if (other == null || seen.contains(r.id) || !Select.typeMatches(r.type, relPattern) || !Select.typeMatches(other.type, typePattern)
                    || !Where.test(context, r, relWhere) || !Where.test(context, other, objWhere)) {
                continue;
            }
            seen.add(r.id);
            Hashtable<String, Object> m = new Hashtable<>(busMap(context, other, objSelects));
            if (relSelects != null) {
                for (String sel : relSelects) {
                    if (sel != null) {
                        m.put(sel, value(sel, Select.rel(context, r, sel)));
                    }
                }
            }
            m.put("level", String.valueOf(depth));
            m.put("relationship", r.type);
            m.put("direction", (String) step[2]);
            out.add(m);
            if (level <= 0 || depth < level) {
                expandInto(context, other, depth + 1, seen, out, relPattern, typePattern, objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere, limit);
            }
        }
    }

    public MapList getRelatedObjects(Context context, String relPattern, Object typePattern, StringList objSelects, StringList relSelects, boolean getTo, boolean getFrom, short level, String objWhere, String relWhere) throws FrameworkException {
        return expand(context, relPattern, typePattern == null ? "*" : typePattern.toString(), objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere, 0);
    }

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objSelects, StringList relSelects, boolean getTo, boolean getFrom, short level, String objWhere, String relWhere, int limit) throws FrameworkException {
        return expand(context, relPattern, typePattern, objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere, limit);
    }

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, boolean getTo, boolean getFrom, short level, StringList objSelects, StringList relSelects, String objWhere, String relWhere, int limit, Object includeType, Object includeRelationship, Object includeMap) throws FrameworkException {
        return expand(context, relPattern, typePattern, objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere, limit);
    }

    /** The first object one connection away (isFrom: this object is the "from" end), or null. */
    public Map<String, String> getRelatedObject(Context context, String relPattern, boolean isFrom, StringList objSelects, StringList relSelects) throws FrameworkException {
        MapList l = expand(context, relPattern, "*", objSelects, relSelects, !isFrom, isFrom, 1, null, null, 1);
        if (l.isEmpty()) {
            return null;
        }
        Map<String, String> m = new Hashtable<>();
        for (Object e : l.get(0).entrySet()) {
            Map.Entry<?, ?> x = (Map.Entry<?, ?>) e;
            Object v = x.getValue();
            m.put(x.getKey().toString(), v instanceof List && !((List<?>) v).isEmpty() ? String.valueOf(((List<?>) v).get(0)) : String.valueOf(v));
        }
        return m;
    }

    public matrix.db.ExpansionWithSelect expandSelect(Context context, String relPattern, String typePattern, StringList objSelects, StringList relSelects, boolean getTo, boolean getFrom, short level, String objWhere, String relWhere) throws FrameworkException {
        try {
            return super.expandSelect(context, relPattern, typePattern, objSelects, relSelects, getTo, getFrom, level, objWhere, relWhere);
        } catch (MatrixException e) {
            throw e instanceof FrameworkException ? (FrameworkException) e : new FrameworkException(e);
        }
    }

    // ------------------------------------------------------------------ revisions
    public MapList getRevisionsInfo(Context context, StringList objSelects, StringList relSelects) throws FrameworkException {
        MapList l = new MapList();
        for (Store.Obj r : Store.get().revisions(obj())) {
            l.add(busMap(context, r, objSelects));
        }
        return l;
    }

    public BusinessObject getLastRevision(Context context) throws FrameworkException {
        return new DomainObject(Store.get().last(obj()).id);
    }

    /** The major revisions of the object's family (its revisions that are no minor version), in order. */
    public BusinessObjectList getMajorRevisions(Context context) throws FrameworkException {
        BusinessObjectList l = new BusinessObjectList();
        for (Store.Obj r : Store.get().revisions(obj())) {
            if (r.minorOrder == 0) {
                l.add(new BusinessObject(r));
            }
        }
        return l;
    }

    /** Every revision of the object's family, in order. */
    public BusinessObjectList getRevisions(Context context) throws FrameworkException {
        BusinessObjectList l = new BusinessObjectList();
        for (Store.Obj r : Store.get().revisions(obj())) {
            l.add(new BusinessObject(r));
        }
        return l;
    }

    /** The state of the object's policy the object is in. */
    public State getCurrentState(Context context) throws FrameworkException {
        try {
            for (Iterator<?> it = getStates(context).iterator(); it.hasNext();) {
                State st = (State) it.next();
                if (st.isCurrent()) {
                    return st;
                }
            }
        } catch (MatrixException e) {
            throw e instanceof FrameworkException ? (FrameworkException) e : new FrameworkException(e);
        }
        throw new FrameworkException("Business object '" + objectId + "' is in no state of its policy");
    }

    /** The next revision of the object (after the last of its family), owned by the context user. */
    public BusinessObject reviseObject(Context context, boolean copyFiles) throws FrameworkException {
        checkAccess(context, obj(), "revise");
        Store.Obj n = Store.get().revise(obj(), null, context.getUser());
        return new DomainObject(n.id);
    }

    /** A new revision with this revision text in this vault (null: the policy's next one, the object's vault). */
    public BusinessObject revise(Context context, String type, String revision, String vault, String uuid, boolean copyFiles, boolean minor) throws FrameworkException {
        checkAccess(context, obj(), "revise");
        Store.Obj n = Store.get().revise(obj(), revision, context.getUser());
        if (vault != null && !vault.isEmpty()) {
            n.vault = vault;
        }
        return new DomainObject(n.id);
    }

    // ------------------------------------------------------------------ creation and deletion
    /** Creates the object in the store (owner: the context user, organization/project: the user's) and points at it. */
    public void createObject(Context context, String type, String name, String revision, String policy, String vault) throws FrameworkException {
        Store s = Store.get();
        if (type == null || !s.types.containsKey(type)) {
            throw new FrameworkException("Type '" + type + "' does not exist");
        }
        if (s.find(type, name, revision) != null) {
            throw new FrameworkException("Business object '" + type + " " + name + " " + revision + "' not unique");
        }
        Store.Obj o = s.create(type, name, revision, policy == null || policy.isEmpty() ? null : policy, context.getUser());
        if (vault != null && !vault.isEmpty()) {
            o.vault = vault;
        }
        Store.Person p = s.person(context.getUser());
        if (p != null) {
            o.organization = p.organization;
            o.project = p.project;
        }
        setId(o.id);
    }

    /** Deletes the object and its connections (the context user needs access to it). */
    public void deleteObject(Context context) throws FrameworkException {
        Store.Obj o = obj();
        checkAccess(context, o, "delete");
        Store.get().delete(o);
        open = false;
    }

    private static void checkAccess(Context context, Store.Obj o, String access) throws FrameworkException {
        if (!Select.hasAccess(context, o, access)) {
            throw new FrameworkException("No " + access + " access to business object " + o.type + " " + o.name + " " + o.revision);
        }
    }

    /** Deletes the objects (all or none: each must exist and be accessible). */
    public static void deleteObjects(Context context, String[] ids) throws FrameworkException {
        Store s = Store.get();
        List<Store.Obj> l = new ArrayList<>();
        for (String id : ids) {
            Store.Obj o = obj(id);
            checkAccess(context, o, "delete");
            l.add(o);
        }
        for (Store.Obj o : l) {
            s.delete(o);
        }
    }
}
