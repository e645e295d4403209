// Stand-in for the platform's matrix.util.MatrixException: a small working replacement, not the platform's code.
package matrix.util;

public class MatrixException extends java.lang.Exception {
    public MatrixException() {}
    public MatrixException(java.lang.Exception a0) { super(a0); }
    public MatrixException(java.lang.String a0) { super(a0); }
    public MatrixException(java.lang.String a0, java.lang.Throwable a1) {}
    public void addMessage(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: MatrixException.addMessage"); }
    public java.util.Vector getMessages() { throw new UnsupportedOperationException("stand-in: MatrixException.getMessages"); }
}
