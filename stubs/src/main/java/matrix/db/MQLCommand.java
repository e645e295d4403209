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

    /**
     * Empty in this stub, so commands run whether or not open is called first; the platform opens
     * the command on the context's connection.
     */
    public void open(matrix.db.Context context) throws matrix.util.MatrixException {}

    /**
     * Also empty in this stub: there is no platform command session to release.
     */
    public void close(matrix.db.Context context) throws matrix.util.MatrixException {}

    public static java.lang.String exec(matrix.db.Context context, java.lang.String command) throws matrix.util.MatrixException {
        return standin.Mql.run(context, command, List.of());
    }

    public void executeCommand(matrix.db.Context context, java.lang.String command) throws matrix.util.MatrixException {
        run(context, command, List.of());
    }

    public boolean executeCommand(matrix.db.Context context, java.lang.String command, java.lang.String[] commandArgs) throws matrix.util.MatrixException {
        return run(context, command, commandArgs == null ? List.of() : Arrays.asList(commandArgs));
    }

    public boolean executeCommand(matrix.db.Context context, java.lang.String command, java.util.List commandArgs) throws matrix.util.MatrixException {
        List<String> args = new ArrayList<>();
        if (commandArgs != null) for (Object o : commandArgs) args.add(o == null ? null : o.toString());
        return run(context, command, args);
    }

    public void executeCommand(matrix.db.Context context, java.lang.String command, java.lang.String firstArg, java.lang.String secondArg) throws matrix.util.MatrixException {
        run(context, command, Arrays.asList(firstArg, secondArg));
    }

    public java.lang.String getError() throws matrix.util.MatrixException { return error; }

    public java.lang.String getResult() throws matrix.util.MatrixException { return result; }

    public static java.io.Reader runCommandStream(matrix.db.Context context, java.lang.String command, java.lang.String firstArg, java.lang.String[] otherArgs) throws matrix.util.MatrixException {
        List<String> args = new ArrayList<>();
        args.add(firstArg);
        if (otherArgs != null) args.addAll(Arrays.asList(otherArgs));
        return new java.io.StringReader(standin.Mql.run(context, command, args));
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
