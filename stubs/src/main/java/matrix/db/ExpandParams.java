// Stand-in for the platform's matrix.db.ExpandParams: a small working replacement, not the platform's code.
package matrix.db;

/** The parameters of an expansion (BusinessObject.getExpansionIterator(Context, ExpandParams)). */
public class ExpandParams {
    String relPattern = "*", typePattern = "*", objWhere, relWhere;
    matrix.util.StringList busSelects = new matrix.util.StringList(), relSelects = new matrix.util.StringList();
    boolean getTo, getFrom, checkHidden, preventDuplicates, derivedTypes = true;
    short recurse = 1, limit, pageSize;

    public static matrix.db.ExpandParams getParams() throws matrix.util.MatrixException { return new ExpandParams(); }
    public matrix.db.ExpandParams setBusSelects(matrix.util.StringList a0) throws matrix.util.MatrixException { busSelects = a0; return this; }
    public matrix.db.ExpandParams setCheckHidden(java.lang.Boolean a0) throws matrix.util.MatrixException { checkHidden = Boolean.TRUE.equals(a0); return this; }
    public matrix.db.ExpandParams setDerivedTypes(boolean a0) throws matrix.util.MatrixException { derivedTypes = a0; return this; }
    public matrix.db.ExpandParams setGetFrom(java.lang.Boolean a0) throws matrix.util.MatrixException { getFrom = Boolean.TRUE.equals(a0); return this; }
    public matrix.db.ExpandParams setGetTo(java.lang.Boolean a0) throws matrix.util.MatrixException { getTo = Boolean.TRUE.equals(a0); return this; }
    public matrix.db.ExpandParams setLimit(short a0) throws matrix.util.MatrixException { limit = a0; return this; }
    public matrix.db.ExpandParams setObjWhere(java.lang.String a0) throws matrix.util.MatrixException { objWhere = a0; return this; }
    public matrix.db.ExpandParams setPageSize(short a0) throws matrix.util.MatrixException { pageSize = a0; return this; }
    public matrix.db.ExpandParams setPreventDuplicates(java.lang.Boolean a0) throws matrix.util.MatrixException { preventDuplicates = Boolean.TRUE.equals(a0); return this; }
    public matrix.db.ExpandParams setRecurse(short a0) throws matrix.util.MatrixException { recurse = a0; return this; }
    public matrix.db.ExpandParams setRelPattern(java.lang.String a0) throws matrix.util.MatrixException { relPattern = a0; return this; }
    public matrix.db.ExpandParams setRelSelects(matrix.util.StringList a0) throws matrix.util.MatrixException { relSelects = a0; return this; }
    public matrix.db.ExpandParams setRelWhere(java.lang.String a0) throws matrix.util.MatrixException { relWhere = a0; return this; }
    public matrix.db.ExpandParams setTypePattern(java.lang.String a0) throws matrix.util.MatrixException { typePattern = a0; return this; }
}
