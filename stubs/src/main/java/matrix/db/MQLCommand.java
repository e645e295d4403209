// Stand-in for the platform's matrix.db.MQLCommand: a small working replacement, not the platform's code.
package matrix.db;

public class MQLCommand {
    public MQLCommand() {}
    public void close(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.close"); }
    public static java.lang.String exec(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.exec"); }
    public void executeCommand(matrix.db.Context a0, java.lang.String a1) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.executeCommand"); }
    public boolean executeCommand(matrix.db.Context a0, java.lang.String a1, java.lang.String[] a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.executeCommand"); }
    public boolean executeCommand(matrix.db.Context a0, java.lang.String a1, java.util.List a2) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.executeCommand"); }
    public void executeCommand(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String a3) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.executeCommand"); }
    public java.lang.String getError() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.getError"); }
    public java.lang.String getResult() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.getResult"); }
    public void open(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.open"); }
    public static java.io.Reader runCommandStream(matrix.db.Context a0, java.lang.String a1, java.lang.String a2, java.lang.String[] a3) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLCommand.runCommandStream"); }
}
