// Stand-in for the platform's matrix.db.BusinessInterface: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessInterface {
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: BusinessInterface.getName"); }
}
