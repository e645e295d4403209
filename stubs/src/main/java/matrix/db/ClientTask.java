// Stand-in for the platform's matrix.db.ClientTask: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTask {
    private final int reason;
    private final String data;

    public ClientTask(int reason, String data) { this.reason = reason; this.data = data; }

    public int getReason() throws matrix.util.MatrixException { return reason; }
    public java.lang.String getTaskData() { return data; }
}
