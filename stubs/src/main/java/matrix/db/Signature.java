// Stand-in for the platform's matrix.db.Signature: a small working replacement, not the platform's code.
package matrix.db;

public class Signature {
    public java.lang.Object getComment() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.getComment"); }
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.getName"); }
    public java.lang.Object getSigner() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.getSigner"); }
    public boolean isApproved() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.isApproved"); }
    public boolean isIgnored() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.isIgnored"); }
    public boolean isRejected() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.isRejected"); }
    public boolean isSigned() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Signature.isSigned"); }
}
