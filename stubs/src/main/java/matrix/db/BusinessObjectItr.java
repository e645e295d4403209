// Stand-in for the platform's matrix.db.BusinessObjectItr: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectItr {
    private final BusinessObjectList list;
    private int pos = -1;

    public BusinessObjectItr(matrix.db.BusinessObjectList objects) throws matrix.util.MatrixException { list = objects; }
    public boolean next() throws matrix.util.MatrixException { return ++pos < list.size(); }
    public java.lang.Object obj() throws matrix.util.MatrixException { return list.elementAt(pos); }
    public void reset() throws matrix.util.MatrixException { pos = -1; }
}
