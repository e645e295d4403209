// Stand-in for the platform's matrix.db.TransactionParameters: a small working replacement, not the platform's code.
package matrix.db;

public class TransactionParameters {
    private final java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
    private boolean update = true;

    public void setData(matrix.db.Context a0, java.lang.String a1, java.lang.String a2) throws matrix.util.MatrixException { data.put(a1, a2); }
    public void setUpdate(boolean a0) throws matrix.util.MatrixException { update = a0; }

    public boolean isUpdate() { return update; }
}
