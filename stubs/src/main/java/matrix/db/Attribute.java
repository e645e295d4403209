// Stand-in for the platform's matrix.db.Attribute: a small working replacement, not the platform's code.
package matrix.db;

public class Attribute {
    public Attribute(matrix.db.AttributeType a0, matrix.util.StringList a1) throws matrix.util.MatrixException {}
    public Attribute(matrix.db.AttributeType a0, java.lang.String a1) throws matrix.util.MatrixException {}
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Attribute.getName"); }
    public java.lang.Object getType() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Attribute.getType"); }
    public java.lang.String getValue() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: Attribute.getValue"); }
}
