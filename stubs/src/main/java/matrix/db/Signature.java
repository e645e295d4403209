// Stand-in for the platform's matrix.db.Signature: a small working replacement, not the platform's code.
package matrix.db;

import standin.Store;

/** A signature of a policy state, with its approval status from the store. */
public class Signature {
    private final Store.Signature sig;

    public Signature(Store.Signature sig) { this.sig = sig; }

    public java.lang.Object getComment() throws matrix.util.MatrixException { return ""; }
    public java.lang.String getName() throws matrix.util.MatrixException { return sig.name; }
    public java.lang.Object getSigner() throws matrix.util.MatrixException { return ""; }
    public boolean isApproved() throws matrix.util.MatrixException { return sig.approved; }
    public boolean isIgnored() throws matrix.util.MatrixException { return sig.ignored; }
    public boolean isRejected() throws matrix.util.MatrixException { return sig.rejected; }
    public boolean isSigned() throws matrix.util.MatrixException { return sig.approved || sig.rejected || sig.ignored; }
}
