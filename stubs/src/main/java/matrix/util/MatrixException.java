// Stand-in for the platform's matrix.util.MatrixException: a small working replacement, not the platform's code.
package matrix.util;

public class MatrixException extends java.lang.Exception {
    private final java.util.Vector<ErrorMessage> messages = new java.util.Vector<>();

    public MatrixException() {}
    public MatrixException(java.lang.Exception exception) { super(exception == null ? null : exception.getMessage(), exception); if (exception != null) addMessage(exception.getMessage()); }
    public MatrixException(java.lang.String message) { super(message); addMessage(message); }
    public MatrixException(java.lang.String message, java.lang.Throwable cause) { super(message, cause); addMessage(message); }

    public void addMessage(java.lang.String message) { if (message != null) messages.add(new ErrorMessage(1900068, message)); }
    public java.util.Vector getMessages() { return messages; }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        if (messages.isEmpty()) return m;
        StringBuilder b = new StringBuilder();
        for (ErrorMessage e : messages) b.append(b.length() == 0 ? "" : "\n").append(e.getMessage());
        return b.toString();
    }
}
