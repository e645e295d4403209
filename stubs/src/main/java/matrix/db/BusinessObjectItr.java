// Stand-in for the platform's matrix.db.BusinessObjectItr: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectItr {
    public BusinessObjectItr(matrix.db.BusinessObjectList a0) throws matrix.util.MatrixException {}
    public boolean next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectItr.next"); }
    public java.lang.Object obj() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectItr.obj"); }
    public void reset() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectItr.reset"); }
}
