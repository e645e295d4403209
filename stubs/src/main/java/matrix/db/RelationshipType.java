// Stand-in for the platform's matrix.db.RelationshipType: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipType {
    public RelationshipType(java.lang.String a0) throws matrix.util.MatrixException {}
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipType.getName"); }
    public matrix.util.StringList getParents(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipType.getParents"); }
    public matrix.db.BusinessTypeList getToTypes(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipType.getToTypes"); }
}
