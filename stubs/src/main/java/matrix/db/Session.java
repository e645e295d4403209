// Stand-in for the platform's matrix.db.Session: a small working replacement, not the platform's code.
package matrix.db;

public class Session {
    private final Context context;

    Session(Context context) { this.context = context; }

    public java.lang.String getLanguage() throws matrix.util.MatrixException { return context.getLocale().getLanguage(); }
}
