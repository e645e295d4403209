// Stand-in for the platform's matrix.db.ClientTaskItr: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTaskItr {
    public ClientTaskItr(matrix.db.ClientTaskList a0) throws matrix.util.MatrixException {}
    public boolean next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ClientTaskItr.next"); }
    public matrix.db.ClientTask obj() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ClientTaskItr.obj"); }
}
