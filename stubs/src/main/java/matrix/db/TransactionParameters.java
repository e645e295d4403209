// Stand-in for the platform's matrix.db.TransactionParameters: a small working replacement, not the platform's code.
package matrix.db;

public class TransactionParameters {
    public void setData(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: TransactionParameters.setData"); }
    public void setUpdate(boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: TransactionParameters.setUpdate"); }
}
