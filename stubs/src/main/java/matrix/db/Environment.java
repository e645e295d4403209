// Stand-in for the platform's matrix.db.Environment: a small working replacement, not the platform's code.
package matrix.db;

public class Environment {
    /** A variable of the environment: the store's "properties" of the data file, else "". */
    public static java.lang.String getValue(matrix.db.Context context, java.lang.String name) throws matrix.util.MatrixException {
        String v = standin.Store.get().properties.get(name);
        return v == null ? "" : v;
    }
}
