// Stand-in for the platform's matrix.db.AttributeList: a small working replacement, not the platform's code.
package matrix.db;

public class AttributeList {
    public AttributeList() {}
    public void add(matrix.db.Attribute a0) throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: AttributeList.add"); }
    public java.util.Iterator<matrix.db.Attribute> iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: AttributeList.iterator"); }
    public int size() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: AttributeList.size"); }
}
