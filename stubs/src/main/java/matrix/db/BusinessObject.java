// Stand-in for the platform's matrix.db.BusinessObject: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Select;
import standin.Store;

/** A business object of the stand-in store, named by its id (or physical id) or by type, name, revision. */
public class BusinessObject {
    protected String objectId;
    protected String typeName;
    protected String objectName;
    protected String objectRevision;
    protected String vaultName;
    private boolean opened;

    public BusinessObject() {}

    public BusinessObject(java.lang.String id) throws matrix.util.MatrixException {
        objectId = id;
    }

    public BusinessObject(java.lang.String type, java.lang.String name, java.lang.String revision, java.lang.String vault) throws matrix.util.MatrixException {
        typeName = type;
        objectName = name;
        objectRevision = revision;
        vaultName = vault;
    }

    /** A business object for a store object (used by the stand-in's lists and expansions). */
    public BusinessObject(Store.Obj o) {
        if (o != null) {
            objectId = o.id;
            load(o);
        }
    }

    // ---------------------------------------------------------------- stand-in helpers
    /** The store object this business object names, or null when there is none. */
    public Store.Obj standinObj() {
        Store s = Store.get();
        if (objectId != null && !objectId.isEmpty()) return s.obj(objectId);
        if (typeName != null && objectName != null) return s.find(typeName, objectName, objectRevision);
        return null;
    }

    /** The store object, or a MatrixException saying it does not exist. */
    public Store.Obj standinObjOrThrow() throws MatrixException {
        Store.Obj o = standinObj();
        if (o == null) {
            String what = objectId != null ? objectId : typeName + " " + objectName + " " + objectRevision;
            throw new MatrixException("Business Object '" + what + "' does not exist");
        }
        return o;
    }

    /** Names the object by its id (for sub classes that set the id after construction). */
    protected void standinSetId(String id) {
        objectId = id;
        opened = false;
    }

    private void load(Store.Obj o) {
        typeName = o.type;
        objectName = o.name;
        objectRevision = o.revision;
        vaultName = o.vault;
    }

    private String user(Context c) {
        return c == null ? Store.get().firstPerson() : c.getUser();
    }

    // ---------------------------------------------------------------- platform members
    /** Changes type, name, revision, vault and policy (null or empty: unchanged). */
    public void change(matrix.db.Context context, java.lang.String type, java.lang.String name, java.lang.String revision, java.lang.String vault, java.lang.String policy) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(context, o, "changename")) throw new MatrixException("No changename access to business object " + o.type + " " + o.name + " " + o.revision);
        if (type != null && !type.isEmpty()) o.type = type;
        if (name != null && !name.isEmpty()) o.name = name;
        if (revision != null && !revision.isEmpty()) o.revision = revision;
        if (vault != null && !vault.isEmpty()) o.vault = vault;
        if (policy != null && !policy.isEmpty()) o.policy = policy;
        o.modified = Store.now();
        o.history.add("change name - user: " + user(context) + "  time: " + o.modified + "  state: " + o.current);
        load(o);
    }

    /** The platform's access masks by number (read 0, modify 1, delete 2...). */
    private static final String[] ACCESS = {"read", "modify", "delete", "checkout", "checkin", "lock", "unlock", "grant", "revoke", "changeowner", "create", "promote", "demote"};

    /** The stand-in's access rule (see standin.Select.hasAccess) for the access the mask names. */
    public boolean checkAccess(matrix.db.Context context, short accessMask) throws matrix.util.MatrixException {
        return Select.hasAccess(context, standinObjOrThrow(), accessMask >= 0 && accessMask < ACCESS.length ? ACCESS[accessMask] : "");
    }

    public void close(matrix.db.Context context) throws matrix.util.MatrixException {
        opened = false;
    }

    /** Sets the current state of the object to the state named. */
    public void current(matrix.db.Context context, java.lang.String state) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        Store.PolicyDef p = Store.get().policies.get(o.policy);
        if (p == null || p.state(state) == null) throw new MatrixException("State '" + state + "' is not a state of policy '" + o.policy + "'");
        if (!Select.hasAccess(context, o, p.index(state) < p.index(o.current) ? "demote" : "promote")) throw new MatrixException("No access to change the state of business object " + o.type + " " + o.name + " " + o.revision);
        Store.get().setState(o, state, "change state", user(context));
    }

    public void demote(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(context, o, "demote")) throw new MatrixException("No demote access to business object " + o.type + " " + o.name + " " + o.revision);
        if (!Store.get().demote(o, user(context)))
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " is in its first state '" + o.current + "' and cannot be demoted");
    }

    public boolean exists(matrix.db.Context context) throws matrix.util.MatrixException {
        return standinObj() != null;
    }

    public static boolean exists(matrix.db.Context context, java.lang.String id) throws matrix.util.MatrixException {
        return Store.get().obj(id) != null;
    }

    public matrix.db.ExpansionWithSelect expandSelect(matrix.db.Context context, java.lang.String relPattern, java.lang.String typePattern, matrix.util.StringList busSelects, matrix.util.StringList relSelects, boolean getTo, boolean getFrom, short recurse) throws matrix.util.MatrixException {
        return expandSelect(context, relPattern, typePattern, busSelects, relSelects, getTo, getFrom, recurse, null, null);
    }

    /** The expansion keeping the objects and connections that the where-clauses {@code objWhere} and {@code relWhere} accept (DomainObject's variant). */
    protected matrix.db.ExpansionWithSelect expandSelect(matrix.db.Context context, java.lang.String relPattern, java.lang.String typePattern, matrix.util.StringList busSelects, matrix.util.StringList relSelects, boolean getTo, boolean getFrom, short recurse, java.lang.String objWhere, java.lang.String relWhere) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        RelationshipWithSelectList l = new RelationshipWithSelectList();
        for (standin.Expand.Hop h : standin.Expand.run(context, o, relPattern, typePattern, getTo, getFrom, recurse, objWhere, relWhere, 0, false, true))
            l.add(new RelationshipWithSelect(context, h, busSelects, relSelects));
        return new ExpansionWithSelect(l);
    }

    public matrix.db.Attribute getAttributeValues(matrix.db.Context context, java.lang.String attribute) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        String v = o.attributes.get(attribute);
        if (v == null) {
            if (!Store.get().attributeDefs.containsKey(attribute) && !Store.get().allAttributes(o.type).contains(attribute))
                throw new MatrixException("Attribute '" + attribute + "' is not an attribute of business object " + o.type + " " + o.name + " " + o.revision);
            v = Store.get().defaultValue(attribute);
        }
        return new Attribute(new AttributeType(attribute), v);
    }

    public matrix.db.BusinessInterfaceList getBusinessInterfaces(matrix.db.Context context) throws matrix.util.MatrixException {
        return new BusinessInterfaceList(standinObjOrThrow().interfaces);
    }

    public matrix.db.ExpansionIterator getExpansionIterator(matrix.db.Context context, java.lang.String relPattern, java.lang.String typePattern, matrix.util.StringList busSelects, matrix.util.StringList relSelects, boolean getTo, boolean getFrom, short recurse, java.lang.String objWhere, java.lang.String relWhere, short limit, boolean checkHidden, boolean preventDuplicates, short pageSize) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (standin.Expand.Hop h : standin.Expand.run(context, o, relPattern, typePattern, getTo, getFrom, recurse, objWhere, relWhere, limit, preventDuplicates, true))
            l.add(new RelationshipWithSelect(context, h, busSelects, relSelects));
        return new ExpansionIterator(l);
    }

    public matrix.db.ExpansionIterator getExpansionIterator(matrix.db.Context context, matrix.db.ExpandParams params) throws matrix.util.MatrixException {
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (standin.Expand.Hop h : standin.Expand.run(context, standinObjOrThrow(), params.relPattern, params.typePattern, params.getTo, params.getFrom, params.recurse,
                params.objWhere, params.relWhere, params.limit, params.preventDuplicates, params.derivedTypes))
            l.add(new RelationshipWithSelect(context, h, params.busSelects, params.relSelects));
        return new ExpansionIterator(l);
    }

    public java.lang.String getName() throws matrix.util.MatrixException {
        if (objectName == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return objectName;
    }

    /** The first revision of the next major revision in the policy's sequence. */
    public java.lang.String getNextMajorSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        Store.Obj last = Store.get().last(o);
        return Store.get().nextRevision(last.policy, last.revision);
    }

    public java.lang.String getNextSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        return getNextMajorSequence(context);
    }

    public java.lang.String getObjectId() throws matrix.util.MatrixException {
        if (objectId == null) { Store.Obj o = standinObj(); if (o != null) objectId = o.id; }
        return objectId;
    }

    public java.lang.String getObjectId(matrix.db.Context context) throws matrix.util.MatrixException {
        if (objectId == null) objectId = standinObjOrThrow().id;
        return objectId;
    }

    public matrix.db.User getOrganizationOwner(matrix.db.Context context) throws matrix.util.MatrixException {
        return new User(standinObjOrThrow().organization);
    }

    public matrix.db.Policy getPolicy() throws matrix.util.MatrixException {
        return new Policy(standinObjOrThrow().policy);
    }

    public matrix.db.Policy getPolicy(matrix.db.Context context) throws matrix.util.MatrixException {
        return getPolicy();
    }

    public matrix.db.User getProjectOwner(matrix.db.Context context) throws matrix.util.MatrixException {
        return new User(standinObjOrThrow().project);
    }

    public java.lang.String getRevision() throws matrix.util.MatrixException {
        if (objectRevision == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return objectRevision;
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context context, java.lang.String[] ids, matrix.util.StringList selects) throws matrix.util.MatrixException {
        BusinessObjectWithSelectList l = new BusinessObjectWithSelectList();
        if (ids == null) return l;
        for (String id : ids) {
            Store.Obj o = Store.get().obj(id);
            if (o == null) throw new MatrixException("Business Object '" + id + "' does not exist");
            l.add(new BusinessObjectWithSelect(context, o, selects));
        }
        return l;
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context context, matrix.util.StringList ids, matrix.util.StringList selects) throws matrix.util.MatrixException {
        return getSelectBusinessObjectData(context, ids == null ? null : ids.toArray(new String[0]), selects);
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context context, java.lang.String[] ids, matrix.util.StringList selects, boolean useCache) throws matrix.util.MatrixException {
        return getSelectBusinessObjectData(context, ids, selects);
    }

    /** A select on the object, evaluated now (the first value, "" when nothing is selected). */
    public java.lang.String getSelectData(java.lang.String select) {
        Store.Obj o = standinObj();
        return o == null ? "" : Select.first(Select.bus(null, o, select));
    }

    public matrix.db.StateList getStates(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        Store.PolicyDef p = Store.get().policies.get(o.policy);
        StateList l = new StateList();
        if (p != null) for (Store.StateDef d : p.states) l.add(new State(o, p, d));
        return l;
    }

    public java.lang.String getTypeName() {
        if (typeName == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return typeName;
    }

    public java.lang.String getTypeName(matrix.db.Context context) throws matrix.util.MatrixException {
        if (typeName == null) load(standinObjOrThrow());
        return typeName;
    }

    public java.lang.String getVault() throws matrix.util.MatrixException {
        if (vaultName == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return vaultName;
    }

    public void open(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        load(o);
        if (objectId == null) objectId = o.id;
        opened = true;
    }

    public void promote(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(context, o, "promote")) throw new MatrixException("No promote access to business object " + o.type + " " + o.name + " " + o.revision);
        String branch = standin.Mql.approvedBranch(o);
        if (branch == null)
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " cannot be promoted, no signature of state '" + o.current + "' is approved");
        if (!branch.isEmpty())
            Store.get().setState(o, branch, "promote", user(context));
        else if (!Store.get().promote(o, user(context)))
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " is in its last state '" + o.current + "' and cannot be promoted");
        com.matrixone.apps.framework.lifecycle.LifeCycleUtil.routeCompleted(context, o);
    }

    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context context, matrix.util.StringList selects) throws matrix.util.MatrixException {
        return new BusinessObjectWithSelect(context, standinObjOrThrow(), selects);
    }

    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context context, matrix.util.StringList selects, boolean useCache) throws matrix.util.MatrixException {
        return select(context, selects);
    }

    /** The values of one select, joined by the platform's multi-value separator (BEL). */
    public java.lang.String select(matrix.db.Context context, java.lang.String select, boolean useCache) throws matrix.util.MatrixException {
        return String.join("\u0007", Select.bus(context, standinObjOrThrow(), select));
    }

    public void setAttributeValue(matrix.db.Context context, java.lang.String attribute, java.lang.String value) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!o.attributes.containsKey(attribute) && !Store.get().allAttributes(o.type).contains(attribute) && !Store.get().attributeDefs.containsKey(attribute))
            throw new MatrixException("Attribute '" + attribute + "' is not an attribute of business object " + o.type + " " + o.name + " " + o.revision);
        if (!Select.hasAccess(context, o, "modify")) throw new MatrixException("No modify access to business object " + o.type + " " + o.name + " " + o.revision);
        o.attributes.put(attribute, value == null ? "" : value);
        o.modified = Store.now();
        o.history.add("modify - user: " + user(context) + "  time: " + o.modified + "  state: " + o.current + "  " + attribute + ": " + value);
    }

    @Override
    public String toString() {
        Store.Obj o = standinObj();
        return o == null ? String.valueOf(objectId) : o.type + " " + o.name + " " + o.revision;
    }
}
