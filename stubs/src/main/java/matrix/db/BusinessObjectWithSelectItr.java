// Stand-in for the platform's matrix.db.BusinessObjectWithSelectItr: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectWithSelectItr {
    private final BusinessObjectWithSelectList list;
    private int pos = -1;

    public BusinessObjectWithSelectItr(matrix.db.BusinessObjectWithSelectList objects) throws matrix.util.MatrixException { list = objects; }
    public boolean next() throws matrix.util.MatrixException { return ++pos < list.size(); }
    public matrix.db.BusinessObjectWithSelect obj() throws matrix.util.MatrixException { return (BusinessObjectWithSelect) list.get(pos); }
}
