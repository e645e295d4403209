// Stand-in for the platform's matrix.db.AttributeType: a small working replacement, not the platform's code.
package matrix.db;

public class AttributeType {
    private final String name;

    public AttributeType(java.lang.String attributeName) throws matrix.util.MatrixException { name = attributeName; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
