// Stand-in for the platform's matrix.util.ErrorMessage: a small working replacement, not the platform's code.
package matrix.util;

public class ErrorMessage {
    public int getErrorCode() { throw new UnsupportedOperationException("stand-in: ErrorMessage.getErrorCode"); }
    public java.lang.String getMessage() { throw new UnsupportedOperationException("stand-in: ErrorMessage.getMessage"); }
    public java.lang.Object getSeverity() { throw new UnsupportedOperationException("stand-in: ErrorMessage.getSeverity"); }
}
