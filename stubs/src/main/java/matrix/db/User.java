// Stand-in for the platform's matrix.db.User: a small working replacement, not the platform's code.
package matrix.db;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public java.lang.String getName() throws matrix.util.MatrixException { return name; }
    @Override public String toString() { return name; }
}
