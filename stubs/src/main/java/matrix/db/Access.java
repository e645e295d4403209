// Stand-in for the platform's matrix.db.Access: a small working replacement, not the platform's code.
package matrix.db;

public class Access {
    public Access() {}
    public java.lang.Long getLongAccessFlag() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Access.getLongAccessFlag"); }
    public void processIntList(matrix.util.IntList a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Access.processIntList"); }
}
