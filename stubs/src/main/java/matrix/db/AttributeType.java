// Stand-in for the platform's matrix.db.AttributeType: a small working replacement, not the platform's code.
package matrix.db;

public class AttributeType {
    public AttributeType(java.lang.String a0) throws matrix.util.MatrixException {}
}
