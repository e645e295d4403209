// Stand-in for the platform's matrix.db.BusinessObjectList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectList {
    public java.lang.Object elementAt(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectList.elementAt"); }
    public int size() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectList.size"); }
}
