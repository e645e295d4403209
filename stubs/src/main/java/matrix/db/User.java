// Stand-in for the platform's matrix.db.User: a small working replacement, not the platform's code.
package matrix.db;

public class User {
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: User.getName"); }
}
