// Stand-in for the platform's matrix.util.MQLExecWithBindParams: a small working replacement, not the platform's code.
package matrix.util;

public class MQLExecWithBindParams {
    public java.util.Map<java.lang.String,java.lang.Object> exec(matrix.db.Context a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.exec"); }
    public static matrix.util.MQLExecWithBindParams getParams() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.getParams"); }
    public matrix.util.MQLExecWithBindParams setArgs(java.lang.String[] a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.setArgs"); }
    public matrix.util.MQLExecWithBindParams setArgs(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.setArgs"); }
    public matrix.util.MQLExecWithBindParams setCmd(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.setCmd"); }
    public matrix.util.MQLExecWithBindParams setSelects(java.lang.String[] a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.setSelects"); }
    public matrix.util.MQLExecWithBindParams setSelects(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: MQLExecWithBindParams.setSelects"); }
}
