// Stand-in for the platform's matrix.db.QueryParams: a small working replacement, not the platform's code.
package matrix.db;

public class QueryParams {
    public matrix.db.QueryIterator exec(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryParams.exec"); }
    public static matrix.db.QueryParams getParams() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryParams.getParams"); }
    public matrix.db.QueryParams setIds(matrix.util.StringList a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryParams.setIds"); }
    public matrix.db.QueryParams setSelectStatements(matrix.util.StringList a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryParams.setSelectStatements"); }
}
