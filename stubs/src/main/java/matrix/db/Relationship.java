// Stand-in for the platform's matrix.db.Relationship: a small working replacement, not the platform's code.
package matrix.db;

public class Relationship {
    public static matrix.db.RelationshipWithSelectList getSelectRelationshipData(matrix.db.Context a0, java.lang.String[] a1, matrix.util.StringList a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Relationship.getSelectRelationshipData"); }
}
