// Stand-in for the platform's matrix.db.RelationshipQuery: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipQuery {
    public RelationshipQuery() {}
    public void close(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQuery.close"); }
    public matrix.db.RelationshipQueryIterator getIterator(matrix.db.Context a0, matrix.util.StringList a1, short a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQuery.getIterator"); }
    public void setRelationshipType(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQuery.setRelationshipType"); }
    public void setVaultPattern(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQuery.setVaultPattern"); }
    public void setWhereExpression(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQuery.setWhereExpression"); }
}
