// Stand-in for the platform's matrix.util.MatrixException: a small working replacement, not the platform's code.
package matrix.util;

public class MatrixException extends java.lang.Exception {
    private final java.util.Vector<ErrorMessage> messages = new java.util.Vector<>();

    public MatrixException() {}
    public MatrixException(java.lang.Exception a0) { super(a0 == null ? null : a0.getMessage(), a0); if (a0 != null) addMessage(a0.getMessage()); }
    public MatrixException(java.lang.String a0) { super(a0); addMessage(a0); }
    public MatrixException(java.lang.String a0, java.lang.Throwable a1) { super(a0, a1); addMessage(a0); }

    public void addMessage(java.lang.String a0) { if (a0 != null) messages.add(new ErrorMessage(1900068, a0)); }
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
