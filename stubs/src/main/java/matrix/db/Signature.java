// Stand-in for the platform's matrix.db.Signature: a small working replacement, not the platform's code.
package matrix.db;

import standin.Store;

/** A signature of a policy state, with its approval status: the policy's flags, or an approval the object's history records. */
public class Signature {
    private final Store.Signature sig;
    private final String approver;

    /** The signature of the state for the object (null: the policy's signature only). */
    public Signature(Store.Obj obj, String state, Store.Signature sig) {
        this.sig = sig;
        approver = approver(obj, state, sig.name);
    }

    /** Who approved the signature of the state since the object last changed state ("" for nobody). */
    public static String approver(Store.Obj obj, String state, String signature) {
        String by = "";
        if (obj != null) {
            String mark = "  state: " + state + "  signature: " + signature;
            for (String h : obj.history) {
                if (h.startsWith("promote - ") || h.startsWith("demote - ")) by = "";
                else if (h.startsWith("approve - user: ") && h.endsWith(mark)) by = h.substring(16, h.indexOf("  time: "));
            }
        }
        return by;
    }

    public java.lang.Object getComment() throws matrix.util.MatrixException { return ""; }
    public java.lang.String getName() throws matrix.util.MatrixException { return sig.name; }
    public java.lang.Object getSigner() throws matrix.util.MatrixException { return approver; }
    public boolean isApproved() throws matrix.util.MatrixException { return sig.approved || !approver.isEmpty(); }
    public boolean isIgnored() throws matrix.util.MatrixException { return sig.ignored; }
    public boolean isRejected() throws matrix.util.MatrixException { return sig.rejected; }
    public boolean isSigned() throws matrix.util.MatrixException { return isApproved() || sig.rejected || sig.ignored; }
}
