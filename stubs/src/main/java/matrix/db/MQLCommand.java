// Stand-in for the platform's matrix.db.MQLCommand: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;

/** Runs MQL commands on the stand-in store through standin.Mql; the boolean forms answer false and keep the error. */
public class MQLCommand {
    private String result = "";
    private String error = "";

    public MQLCommand() {}

    public void open(matrix.db.Context a0) throws matrix.util.MatrixException {}

    public void close(matrix.db.Context a0) throws matrix.util.MatrixException {}

    public static java.lang.String exec(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException {
        return standin.Mql.run(a0, a1, List.of());
    }

    public void executeCommand(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException {
        run(a0, a1, List.of());
    }

    public boolean executeCommand(matrix.db.Context a0, java.lang.String a1, java.lang.String[] a2) throws matrix.util.MatrixException {
        return run(a0, a1, a2 == null ? List.of() : Arrays.asList(a2));
    }

    public boolean executeCommand(matrix.db.Context a0, java.lang.String a1, java.util.List a2) throws matrix.util.MatrixException {
        List<String> args = new ArrayList<>();
        if (a2 != null) for (Object o : a2) args.add(o == null ? null : o.toString());
        return run(a0, a1, args);
    }

    public void executeCommand(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws matrix.util.MatrixException {
        run(a0, a1, Arrays.asList(a2, a3));
    }

    public java.lang.String getError() throws matrix.util.MatrixException { return error; }

    public java.lang.String getResult() throws matrix.util.MatrixException { return result; }

    public static java.io.Reader runCommandStream(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String[] a3) throws matrix.util.MatrixException {
        List<String> args = new ArrayList<>();
        args.add(a2);
        if (a3 != null) args.addAll(Arrays.asList(a3));
        return new java.io.StringReader(standin.Mql.run(a0, a1, args));
    }

    /** Runs the command: true with the output in getResult, or false with the message in getError. */
    private boolean run(Context ctx, String cmd, List<String> args) {
        try {
            result = standin.Mql.run(ctx, cmd, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }
}
