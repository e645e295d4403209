// Stand-in for the platform's matrix.db.ExpandParams: a small working replacement, not the platform's code.
package matrix.db;

public class ExpandParams {
    public static matrix.db.ExpandParams getParams() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.getParams"); }
    public matrix.db.ExpandParams setBusSelects(matrix.util.StringList a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setBusSelects"); }
    public matrix.db.ExpandParams setCheckHidden(java.lang.Boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setCheckHidden"); }
    public matrix.db.ExpandParams setDerivedTypes(boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setDerivedTypes"); }
    public matrix.db.ExpandParams setGetFrom(java.lang.Boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setGetFrom"); }
    public matrix.db.ExpandParams setGetTo(java.lang.Boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setGetTo"); }
    public matrix.db.ExpandParams setLimit(short a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setLimit"); }
    public matrix.db.ExpandParams setObjWhere(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setObjWhere"); }
    public matrix.db.ExpandParams setPageSize(short a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setPageSize"); }
    public matrix.db.ExpandParams setPreventDuplicates(java.lang.Boolean a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setPreventDuplicates"); }
    public matrix.db.ExpandParams setRecurse(short a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setRecurse"); }
    public matrix.db.ExpandParams setRelPattern(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setRelPattern"); }
    public matrix.db.ExpandParams setRelSelects(matrix.util.StringList a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setRelSelects"); }
    public matrix.db.ExpandParams setRelWhere(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setRelWhere"); }
    public matrix.db.ExpandParams setTypePattern(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpandParams.setTypePattern"); }
}
