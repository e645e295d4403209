// Stand-in for the platform's matrix.db.Relationship: a small working replacement, not the platform's code.
package matrix.db;

import standin.Store;

/** A connection of the stand-in store, named by its id or physical id. */
public class Relationship {
    protected String relId;

    public Relationship() {}

    public Relationship(String id) { relId = id; }

    /** The store connection, or null. */
    public Store.Rel standinRel() {
        return Store.get().rel(relId);
    }

    public static matrix.db.RelationshipWithSelectList getSelectRelationshipData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2) throws matrix.util.MatrixException {
        RelationshipWithSelectList l = new RelationshipWithSelectList();
        if (a1 == null) return l;
        for (String id : a1) {
            Store.Rel r = Store.get().rel(id);
            if (r == null) throw new matrix.util.MatrixException("Connection '" + id + "' does not exist");
            l.add(new RelationshipWithSelect(a0, r, a2));
        }
        return l;
    }
}
