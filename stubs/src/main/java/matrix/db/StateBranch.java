// Stand-in for the platform's matrix.db.StateBranch: a small working replacement, not the platform's code.
package matrix.db;

/** A transition out of a state: its name is the target state. */
public class StateBranch {
    private final String name;
    private final SignatureList signatures = new SignatureList();

    public StateBranch(String name) { this.name = name; }

    void add(Signature s) { signatures.add(s); }

    public java.lang.String getName() throws matrix.util.MatrixException { return name; }
    public matrix.db.SignatureList getSignatures() throws matrix.util.MatrixException { return signatures; }
}
