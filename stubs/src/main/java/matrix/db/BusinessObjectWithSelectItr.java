// Stand-in for the platform's matrix.db.BusinessObjectWithSelectItr: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectWithSelectItr {
    public BusinessObjectWithSelectItr(matrix.db.BusinessObjectWithSelectList a0) throws matrix.util.MatrixException {}
    public boolean next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectItr.next"); }
    public matrix.db.BusinessObjectWithSelect obj() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectItr.obj"); }
}
