// Stand-in for the platform's matrix.db.BusinessObjectWithSelectList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectWithSelectList {
    private final java.util.List<BusinessObjectWithSelect> list = new java.util.ArrayList<>();

    public void add(BusinessObjectWithSelect b) { list.add(b); }
    public java.lang.Object elementAt(int index) throws matrix.util.MatrixException { return list.get(index); }
    public java.lang.Object firstElement() throws matrix.util.MatrixException {
        if (list.isEmpty()) throw new java.util.NoSuchElementException();
        return list.get(0);
    }
    public java.lang.Object get(int index) throws matrix.util.MatrixException { return list.get(index); }
    public java.lang.Object getElement(int index) throws matrix.util.MatrixException { return list.get(index); }
    public boolean isEmpty() throws matrix.util.MatrixException { return list.isEmpty(); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { return list.iterator(); }
    public int size() throws matrix.util.MatrixException { return list.size(); }
}
