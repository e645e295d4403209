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

    public BusinessObject(java.lang.String a0) throws matrix.util.MatrixException {
        objectId = a0;
    }

    public BusinessObject(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws matrix.util.MatrixException {
        typeName = a0;
        objectName = a1;
        objectRevision = a2;
        vaultName = a3;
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
    public void change(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(a0, o, "changename")) throw new MatrixException("No changename access to business object " + o.type + " " + o.name + " " + o.revision);
        if (a1 != null && !a1.isEmpty()) o.type = a1;
        if (a2 != null && !a2.isEmpty()) o.name = a2;
        if (a3 != null && !a3.isEmpty()) o.revision = a3;
        if (a4 != null && !a4.isEmpty()) o.vault = a4;
        if (a5 != null && !a5.isEmpty()) o.policy = a5;
        o.modified = Store.now();
        o.history.add("change name - user: " + user(a0) + "  time: " + o.modified + "  state: " + o.current);
        load(o);
    }

    /** The platform's access masks by number (read 0, modify 1, delete 2...). */
    private static final String[] ACCESS = {"read", "modify", "delete", "checkout", "checkin", "lock", "unlock", "grant", "revoke", "changeowner", "create", "promote", "demote"};

    /** The stand-in's access rule (see standin.Select.hasAccess) for the access the mask names. */
    public boolean checkAccess(matrix.db.Context a0, short a1) throws matrix.util.MatrixException {
        return Select.hasAccess(a0, standinObjOrThrow(), a1 >= 0 && a1 < ACCESS.length ? ACCESS[a1] : "");
    }

    public void close(matrix.db.Context a0) throws matrix.util.MatrixException {
        opened = false;
    }

    /** Sets the current state of the object to the state named. */
    public void current(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        Store.PolicyDef p = Store.get().policies.get(o.policy);
        if (p == null || p.state(a1) == null) throw new MatrixException("State '" + a1 + "' is not a state of policy '" + o.policy + "'");
        if (!Select.hasAccess(a0, o, p.index(a1) < p.index(o.current) ? "demote" : "promote")) throw new MatrixException("No access to change the state of business object " + o.type + " " + o.name + " " + o.revision);
        Store.get().setState(o, a1, "change state", user(a0));
    }

    public void demote(matrix.db.Context a0) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(a0, o, "demote")) throw new MatrixException("No demote access to business object " + o.type + " " + o.name + " " + o.revision);
        if (!Store.get().demote(o, user(a0)))
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " is in its first state '" + o.current + "' and cannot be demoted");
    }

    public boolean exists(matrix.db.Context a0) throws matrix.util.MatrixException {
        return standinObj() != null;
    }

    public static boolean exists(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException {
        return Store.get().obj(a1) != null;
    }

    public matrix.db.ExpansionWithSelect expandSelect(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.util.StringList a3, matrix.util.StringList a4, boolean a5, boolean a6, short a7) throws matrix.util.MatrixException {
        return expandSelect(a0, a1, a2, a3, a4, a5, a6, a7, null, null);
    }

    /** The expansion keeping the objects and connections that the where-clauses a8 and a9 accept (DomainObject's variant). */
    protected matrix.db.ExpansionWithSelect expandSelect(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.util.StringList a3, matrix.util.StringList a4, boolean a5, boolean a6, short a7, java.lang.String a8, java.lang.String a9) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        RelationshipWithSelectList l = new RelationshipWithSelectList();
        for (standin.Expand.Hop h : standin.Expand.run(a0, o, a1, a2, a5, a6, a7, a8, a9, 0, false, true))
            l.add(new RelationshipWithSelect(a0, h, a3, a4));
        return new ExpansionWithSelect(l);
    }

    public matrix.db.Attribute getAttributeValues(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        String v = o.attributes.get(a1);
        if (v == null) {
            if (!Store.get().attributeDefs.containsKey(a1) && !Store.get().allAttributes(o.type).contains(a1))
                throw new MatrixException("Attribute '" + a1 + "' is not an attribute of business object " + o.type + " " + o.name + " " + o.revision);
            v = Store.get().defaultValue(a1);
        }
        return new Attribute(new AttributeType(a1), v);
    }

    public matrix.db.BusinessInterfaceList getBusinessInterfaces(matrix.db.Context a0) throws matrix.util.MatrixException {
        return new BusinessInterfaceList(standinObjOrThrow().interfaces);
    }

    public matrix.db.ExpansionIterator getExpansionIterator(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, matrix.util.StringList a3, matrix.util.StringList a4, boolean a5, boolean a6, short a7, java.lang.String a8, java.lang.String a9, short a10, boolean a11, boolean a12, short a13) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (standin.Expand.Hop h : standin.Expand.run(a0, o, a1, a2, a5, a6, a7, a8, a9, a10, a12, true))
            l.add(new RelationshipWithSelect(a0, h, a3, a4));
        return new ExpansionIterator(l);
    }

    public matrix.db.ExpansionIterator getExpansionIterator(matrix.db.Context a0, matrix.db.ExpandParams a1) throws matrix.util.MatrixException {
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (standin.Expand.Hop h : standin.Expand.run(a0, standinObjOrThrow(), a1.relPattern, a1.typePattern, a1.getTo, a1.getFrom, a1.recurse,
                a1.objWhere, a1.relWhere, a1.limit, a1.preventDuplicates, a1.derivedTypes))
            l.add(new RelationshipWithSelect(a0, h, a1.busSelects, a1.relSelects));
        return new ExpansionIterator(l);
    }

    public java.lang.String getName() throws matrix.util.MatrixException {
        if (objectName == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return objectName;
    }

    /** The first revision of the next major revision in the policy's sequence. */
    public java.lang.String getNextMajorSequence(matrix.db.Context a0) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        Store.Obj last = Store.get().last(o);
        return Store.get().nextRevision(last.policy, last.revision);
    }

    public java.lang.String getNextSequence(matrix.db.Context a0) throws matrix.util.MatrixException {
        return getNextMajorSequence(a0);
    }

    public java.lang.String getObjectId() throws matrix.util.MatrixException {
        if (objectId == null) { Store.Obj o = standinObj(); if (o != null) objectId = o.id; }
        return objectId;
    }

    public java.lang.String getObjectId(matrix.db.Context a0) throws matrix.util.MatrixException {
        if (objectId == null) objectId = standinObjOrThrow().id;
        return objectId;
    }

    public matrix.db.User getOrganizationOwner(matrix.db.Context a0) throws matrix.util.MatrixException {
        return new User(standinObjOrThrow().organization);
    }

    public matrix.db.Policy getPolicy() throws matrix.util.MatrixException {
        return new Policy(standinObjOrThrow().policy);
    }

    public matrix.db.Policy getPolicy(matrix.db.Context a0) throws matrix.util.MatrixException {
        return getPolicy();
    }

    public matrix.db.User getProjectOwner(matrix.db.Context a0) throws matrix.util.MatrixException {
        return new User(standinObjOrThrow().project);
    }

    public java.lang.String getRevision() throws matrix.util.MatrixException {
        if (objectRevision == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return objectRevision;
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2) throws matrix.util.MatrixException {
        BusinessObjectWithSelectList l = new BusinessObjectWithSelectList();
        if (a1 == null) return l;
        for (String id : a1) {
            Store.Obj o = Store.get().obj(id);
            if (o == null) throw new MatrixException("Business Object '" + id + "' does not exist");
            l.add(new BusinessObjectWithSelect(a0, o, a2));
        }
        return l;
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, matrix.util.StringList a1, matrix.util.StringList a2) throws matrix.util.MatrixException {
        return getSelectBusinessObjectData(a0, a1 == null ? null : a1.toArray(new String[0]), a2);
    }

    public static matrix.db.BusinessObjectWithSelectList getSelectBusinessObjectData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2, boolean a3) throws matrix.util.MatrixException {
        return getSelectBusinessObjectData(a0, a1, a2);
    }

    /** A select on the object, evaluated now (the first value, "" when nothing is selected). */
    public java.lang.String getSelectData(java.lang.String a0) {
        Store.Obj o = standinObj();
        return o == null ? "" : Select.first(Select.bus(null, o, a0));
    }

    public matrix.db.StateList getStates(matrix.db.Context a0) throws matrix.util.MatrixException {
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

    public java.lang.String getTypeName(matrix.db.Context a0) throws matrix.util.MatrixException {
        if (typeName == null) load(standinObjOrThrow());
        return typeName;
    }

    public java.lang.String getVault() throws matrix.util.MatrixException {
        if (vaultName == null) { Store.Obj o = standinObj(); if (o != null) load(o); }
        return vaultName;
    }

    public void open(matrix.db.Context a0) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        load(o);
        if (objectId == null) objectId = o.id;
        opened = true;
    }

    public void promote(matrix.db.Context a0) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!Select.hasAccess(a0, o, "promote")) throw new MatrixException("No promote access to business object " + o.type + " " + o.name + " " + o.revision);
        String branch = standin.Mql.approvedBranch(o);
        if (branch == null)
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " cannot be promoted, no signature of state '" + o.current + "' is approved");
        if (!branch.isEmpty())
            Store.get().setState(o, branch, "promote", user(a0));
        else if (!Store.get().promote(o, user(a0)))
            throw new MatrixException("Business object " + o.type + " " + o.name + " " + o.revision + " is in its last state '" + o.current + "' and cannot be promoted");
        com.matrixone.apps.framework.lifecycle.LifeCycleUtil.routeCompleted(a0, o);
    }

    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context a0, matrix.util.StringList a1) throws matrix.util.MatrixException {
        return new BusinessObjectWithSelect(a0, standinObjOrThrow(), a1);
    }

    public matrix.db.BusinessObjectWithSelect select(matrix.db.Context a0, matrix.util.StringList a1, boolean a2) throws matrix.util.MatrixException {
        return select(a0, a1);
    }

    /** The values of one select, joined by the platform's multi-value separator (BEL). */
    public java.lang.String select(matrix.db.Context a0, java.lang.String a1, boolean a2) throws matrix.util.MatrixException {
        return String.join("\u0007", Select.bus(a0, standinObjOrThrow(), a1));
    }

    public void setAttributeValue(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws matrix.util.MatrixException {
        Store.Obj o = standinObjOrThrow();
        if (!o.attributes.containsKey(a1) && !Store.get().allAttributes(o.type).contains(a1) && !Store.get().attributeDefs.containsKey(a1))
            throw new MatrixException("Attribute '" + a1 + "' is not an attribute of business object " + o.type + " " + o.name + " " + o.revision);
        if (!Select.hasAccess(a0, o, "modify")) throw new MatrixException("No modify access to business object " + o.type + " " + o.name + " " + o.revision);
        o.attributes.put(a1, a2 == null ? "" : a2);
        o.modified = Store.now();
        o.history.add("modify - user: " + user(a0) + "  time: " + o.modified + "  state: " + o.current + "  " + a1 + ": " + a2);
    }

    @Override
    public String toString() {
        Store.Obj o = standinObj();
        return o == null ? String.valueOf(objectId) : o.type + " " + o.name + " " + o.revision;
    }
}
