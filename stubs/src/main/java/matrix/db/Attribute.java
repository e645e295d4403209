// Stand-in for the platform's matrix.db.Attribute: a small working replacement, not the platform's code.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(matrix.db.AttributeType attributeType, matrix.util.StringList values) throws matrix.util.MatrixException {
        type = attributeType;
        value = values == null ? "" : String.join("\u0007", values);
    }

    public Attribute(matrix.db.AttributeType attributeType, java.lang.String attributeValue) throws matrix.util.MatrixException {
        type = attributeType;
        value = attributeValue == null ? "" : attributeValue;
    }

    public java.lang.String getName() throws matrix.util.MatrixException { return type.getName(); }
    public java.lang.Object getType() throws matrix.util.MatrixException { return type; }
    public java.lang.String getValue() throws matrix.util.MatrixException { return value; }
}
