// Stand-in for the platform's matrix.db.BusinessInterfaceList: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessInterfaceList {
    private final java.util.List<BusinessInterface> list = new java.util.ArrayList<>();

    public BusinessInterfaceList(java.util.Collection<String> names) {
        for (String n : names) list.add(new BusinessInterface(n));
    }

    public matrix.db.BusinessInterface find(java.lang.String name) throws matrix.util.MatrixException {
        for (BusinessInterface b : list) if (b.getName().equals(name)) return b;
        return null;
    }
    public java.lang.Object get(int index) throws matrix.util.MatrixException { return list.get(index); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { return list.iterator(); }
    public int size() throws matrix.util.MatrixException { return list.size(); }
}
