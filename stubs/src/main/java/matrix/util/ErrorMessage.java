// Stand-in for the platform's matrix.util.ErrorMessage: a small working replacement, not the platform's code.
package matrix.util;

public class ErrorMessage {
    private final int code;
    private final String message;

    public ErrorMessage(int code, String message) { this.code = code; this.message = message; }

    public int getErrorCode() { return code; }
    public java.lang.String getMessage() { return message; }
    public java.lang.Object getSeverity() { return "error"; }
    @Override public String toString() { return message; }
}
