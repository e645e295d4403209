// Stand-in for the platform's matrix.db.StateBranch: a small working replacement, not the platform's code.
package matrix.db;

public class StateBranch {
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateBranch.getName"); }
    public matrix.db.SignatureList getSignatures() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateBranch.getSignatures"); }
}
