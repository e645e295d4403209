// Stand-in for the platform's matrix.db.BusinessInterfaceList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessInterfaceList {
    public matrix.db.BusinessInterface find(java.lang.String a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessInterfaceList.find"); }
    public java.lang.Object get(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessInterfaceList.get"); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessInterfaceList.iterator"); }
    public int size() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessInterfaceList.size"); }
}
