// Stand-in for the platform's matrix.db.Policy: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

/** A policy of the store: its revision sequence ("sequence", and "minorsequence" when it has versions). */
public class Policy {
    private final String name;

    public Policy(java.lang.String policyName) throws matrix.util.MatrixException { name = policyName; }

    private Store.PolicyDef def() throws matrix.util.MatrixException {
        Store.PolicyDef p = Store.get().policies.get(name);
        if (p == null) throw new matrix.util.MatrixException("Policy '" + name + "' does not exist");
        return p;
    }

    private static List<String> items(String seq) {
        List<String> l = new ArrayList<>();
        if (seq != null) for (String x : seq.split(",")) if (!x.isBlank()) l.add(x.trim());
        return l;
    }

    public java.lang.String getFirstInMajorSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        List<String> l = def().sequenceList();
        return l.isEmpty() ? "" : l.get(0);
    }

    public java.lang.String getFirstInMinorSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        List<String> l = items(def().minorSequence);
        return l.isEmpty() ? "" : l.get(0);
    }

    /** The first revision: major.minor for a policy with a minor sequence, else the first of the sequence. */
    public java.lang.String getFirstInSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        String major = getFirstInMajorSequence(context);
        return hasMajorSequence(context) ? major + "." + getFirstInMinorSequence(context) : major;
    }

    public java.lang.String getName() throws matrix.util.MatrixException { return name; }

    /** The revision at {@code position} of the sequence (past its end: the position as a number). */
    public java.lang.String getRevisionString(matrix.db.Context context, int charCount, int position) throws matrix.util.MatrixException {
        List<String> l = def().sequenceList();
        if (position >= 0 && position < l.size()) return l.get(position);
        return String.valueOf(position);
    }

    /** True when the policy has a minor sequence beside its major one. */
    public boolean hasMajorSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        return !items(def().minorSequence).isEmpty();
    }

    /** True when the policy has a minor (version) sequence. */
    public boolean hasMinorSequence(matrix.db.Context context) throws matrix.util.MatrixException {
        return !items(def().minorSequence).isEmpty();
    }

    @Override public String toString() { return name; }
}
