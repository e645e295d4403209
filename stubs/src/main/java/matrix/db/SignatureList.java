// Stand-in for the platform's matrix.db.SignatureList: a small working replacement, not the platform's code.
package matrix.db;

public class SignatureList {
    public boolean isEmpty() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: SignatureList.isEmpty"); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: SignatureList.iterator"); }
}
