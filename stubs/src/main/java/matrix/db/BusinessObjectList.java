// Stand-in for the platform's matrix.db.BusinessObjectList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectList {
    private final java.util.List<BusinessObject> list = new java.util.ArrayList<>();

    public void add(BusinessObject b) { list.add(b); }
    public java.lang.Object elementAt(int index) throws matrix.util.MatrixException { return list.get(index); }
    public int size() throws matrix.util.MatrixException { return list.size(); }
}
