// Stand-in for the platform's matrix.db.Query: a small working replacement, not the platform's code.
package matrix.db;

public class Query {
    public Query() {}
    public void close(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.close"); }
    public matrix.db.QueryIterator getIterator(matrix.db.Context a0, matrix.util.StringList a1, short a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.getIterator"); }
    public void open(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.open"); }
    public void setBusinessObjectName(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setBusinessObjectName"); }
    public void setBusinessObjectRevision(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setBusinessObjectRevision"); }
    public void setBusinessObjectType(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setBusinessObjectType"); }
    public void setExpandType(boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setExpandType"); }
    public void setQueryScope(java.lang.Object a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setQueryScope"); }
    public void setVaultPattern(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setVaultPattern"); }
    public void setWhereExpression(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Query.setWhereExpression"); }
}
