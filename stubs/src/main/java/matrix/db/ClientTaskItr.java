// Stand-in for the platform's matrix.db.ClientTaskItr: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTaskItr {
    private final ClientTaskList list;
    private int pos = -1;

    public ClientTaskItr(matrix.db.ClientTaskList tasks) throws matrix.util.MatrixException { list = tasks; }
    public boolean next() throws matrix.util.MatrixException { return ++pos < list.size(); }
    public matrix.db.ClientTask obj() throws matrix.util.MatrixException { return list.get(pos); }
}
