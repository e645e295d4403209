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

    public static matrix.db.RelationshipWithSelectList getSelectRelationshipData(matrix.db.Context context, java.lang.String[] relIds, matrix.util.StringList selects) throws matrix.util.MatrixException {
        RelationshipWithSelectList l = new RelationshipWithSelectList();
        if (relIds == null) return l;
        for (String id : relIds) {
            Store.Rel r = Store.get().rel(id);
            if (r == null) throw new matrix.util.MatrixException("Connection '" + id + "' does not exist");
            l.add(new RelationshipWithSelect(context, r, selects));
        }
        return l;
    }
}
