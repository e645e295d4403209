// Stand-in for the platform's matrix.db.Session: a small working replacement, not the platform's code.
package matrix.db;

public class Session {
    public java.lang.String getLanguage() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Session.getLanguage"); }
}
