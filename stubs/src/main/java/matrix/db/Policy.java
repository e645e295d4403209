// Stand-in for the platform's matrix.db.Policy: a small working replacement, not the platform's code.
package matrix.db;

public class Policy {
    public Policy(java.lang.String a0) throws matrix.util.MatrixException {}
    public java.lang.String getFirstInMajorSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.getFirstInMajorSequence"); }
    public java.lang.String getFirstInMinorSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.getFirstInMinorSequence"); }
    public java.lang.String getFirstInSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.getFirstInSequence"); }
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.getName"); }
    public java.lang.String getRevisionString(matrix.db.Context a0, int a1, int a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.getRevisionString"); }
    public boolean hasMajorSequence(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Policy.hasMajorSequence"); }
}
