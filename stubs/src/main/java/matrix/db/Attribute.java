// Stand-in for the platform's matrix.db.Attribute: a small working replacement, not the platform's code.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(matrix.db.AttributeType a0, matrix.util.StringList a1) throws matrix.util.MatrixException {
        type = a0;
        value = a1 == null ? "" : String.join("\u0007", a1);
    }

    public Attribute(matrix.db.AttributeType a0, java.lang.String a1) throws matrix.util.MatrixException {
        type = a0;
        value = a1 == null ? "" : a1;
    }

    public java.lang.String getName() throws matrix.util.MatrixException { return type.getName(); }
    public java.lang.Object getType() throws matrix.util.MatrixException { return type; }
    public java.lang.String getValue() throws matrix.util.MatrixException { return value; }
}
