// Stand-in for the platform's matrix.db.BusinessObjectWithSelect: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectWithSelect extends matrix.db.BusinessObject {
    public matrix.util.StringList getSelectDataList(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelect.getSelectDataList"); }
}
