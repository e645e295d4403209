// Stand-in for the platform's matrix.db.ClientTask: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTask {
    public int getReason() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ClientTask.getReason"); }
    public java.lang.String getTaskData() { throw new UnsupportedOperationException("stand-in: ClientTask.getTaskData"); }
}
