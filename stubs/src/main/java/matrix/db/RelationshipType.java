// Stand-in for the platform's matrix.db.RelationshipType: a small working replacement, not the platform's code.
package matrix.db;

import standin.Store;

public class RelationshipType {
    private final String name;

    public RelationshipType(java.lang.String typeName) throws matrix.util.MatrixException { name = typeName; }

    public java.lang.String getName() throws matrix.util.MatrixException { return name; }

    /** The parent relationship types, nearest first. */
    public matrix.util.StringList getParents(matrix.db.Context context) throws matrix.util.MatrixException {
        matrix.util.StringList l = new matrix.util.StringList();
        Store s = Store.get();
        Store.RelTypeDef d = s.relTypes.get(name);
        if (d == null) throw new matrix.util.MatrixException("Relationship type '" + name + "' does not exist");
        for (String p = d.parent; p != null && s.relTypes.containsKey(p); p = s.relTypes.get(p).parent) l.add(p);
        return l;
    }

    public matrix.db.BusinessTypeList getToTypes(matrix.db.Context context) throws matrix.util.MatrixException {
        Store.RelTypeDef d = Store.get().relTypes.get(name);
        if (d == null) throw new matrix.util.MatrixException("Relationship type '" + name + "' does not exist");
        BusinessTypeList l = new BusinessTypeList();
        for (String t : d.toTypes) l.addName(t);
        return l;
    }

    @Override public String toString() { return name; }
}
