// Stand-in for the platform's matrix.db.AttributeList: a small working replacement, not the platform's code.
package matrix.db;

public class AttributeList {
    private final java.util.List<Attribute> list = new java.util.ArrayList<>();

    public AttributeList() {}
    public void add(matrix.db.Attribute attribute) throws matrix.util.MatrixException { list.add(attribute); }
    public java.util.Iterator<matrix.db.Attribute> iterator() throws matrix.util.MatrixException { return list.iterator(); }
    public int size() throws matrix.util.MatrixException { return list.size(); }
}
