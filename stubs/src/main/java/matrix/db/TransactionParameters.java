// Stand-in for the platform's matrix.db.TransactionParameters: a small working replacement, not the platform's code.
package matrix.db;

public class TransactionParameters {
    private final java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
    private boolean update = true;

    public void setData(matrix.db.Context context, java.lang.String key, java.lang.String value) throws matrix.util.MatrixException { data.put(key, value); }
    public void setUpdate(boolean forUpdate) throws matrix.util.MatrixException { update = forUpdate; }

    public boolean isUpdate() { return update; }
}
