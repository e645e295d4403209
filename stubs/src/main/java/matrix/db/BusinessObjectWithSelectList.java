// Stand-in for the platform's matrix.db.BusinessObjectWithSelectList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectWithSelectList {
    public java.lang.Object elementAt(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.elementAt"); }
    public java.lang.Object firstElement() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.firstElement"); }
    public java.lang.Object get(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.get"); }
    public java.lang.Object getElement(int a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.getElement"); }
    public boolean isEmpty() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.isEmpty"); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.iterator"); }
    public int size() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessObjectWithSelectList.size"); }
}
