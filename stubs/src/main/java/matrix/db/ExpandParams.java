// Stand-in for the platform's matrix.db.ExpandParams: a small working replacement, not the platform's code.
package matrix.db;

/** The parameters of an expansion (BusinessObject.getExpansionIterator(Context, ExpandParams)). */
public class ExpandParams {
    String relPattern = "*", typePattern = "*", objWhere, relWhere;
    matrix.util.StringList busSelects = new matrix.util.StringList(), relSelects = new matrix.util.StringList();
    boolean getTo, getFrom, checkHidden, preventDuplicates, derivedTypes = true;
    short recurse = 1, limit, pageSize;

    public static matrix.db.ExpandParams getParams() throws matrix.util.MatrixException { return new ExpandParams(); }
    public matrix.db.ExpandParams setBusSelects(matrix.util.StringList selects) throws matrix.util.MatrixException { busSelects = selects; return this; }
    public matrix.db.ExpandParams setCheckHidden(java.lang.Boolean check) throws matrix.util.MatrixException { checkHidden = Boolean.TRUE.equals(check); return this; }
    public matrix.db.ExpandParams setDerivedTypes(boolean derived) throws matrix.util.MatrixException { derivedTypes = derived; return this; }
    public matrix.db.ExpandParams setGetFrom(java.lang.Boolean from) throws matrix.util.MatrixException { getFrom = Boolean.TRUE.equals(from); return this; }
    public matrix.db.ExpandParams setGetTo(java.lang.Boolean to) throws matrix.util.MatrixException { getTo = Boolean.TRUE.equals(to); return this; }
    public matrix.db.ExpandParams setLimit(short max) throws matrix.util.MatrixException { limit = max; return this; }
    public matrix.db.ExpandParams setObjWhere(java.lang.String where) throws matrix.util.MatrixException { objWhere = where; return this; }
    public matrix.db.ExpandParams setPageSize(short size) throws matrix.util.MatrixException { pageSize = size; return this; }
    public matrix.db.ExpandParams setPreventDuplicates(java.lang.Boolean prevent) throws matrix.util.MatrixException { preventDuplicates = Boolean.TRUE.equals(prevent); return this; }
    public matrix.db.ExpandParams setRecurse(short levels) throws matrix.util.MatrixException { recurse = levels; return this; }
    public matrix.db.ExpandParams setRelPattern(java.lang.String pattern) throws matrix.util.MatrixException { relPattern = pattern; return this; }
    public matrix.db.ExpandParams setRelSelects(matrix.util.StringList selects) throws matrix.util.MatrixException { relSelects = selects; return this; }
    public matrix.db.ExpandParams setRelWhere(java.lang.String where) throws matrix.util.MatrixException { relWhere = where; return this; }
    public matrix.db.ExpandParams setTypePattern(java.lang.String pattern) throws matrix.util.MatrixException { typePattern = pattern; return this; }
}
