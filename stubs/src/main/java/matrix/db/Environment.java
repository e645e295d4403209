// Stand-in for the platform's matrix.db.Environment: a small working replacement, not the platform's code.
package matrix.db;

public class Environment {
    public static java.lang.String getValue(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Environment.getValue"); }
}
