// Stand-in for the platform's matrix.db.BusinessObjectProxy: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectProxy {
    public BusinessObjectProxy(java.lang.String a0, java.lang.String a1, java.lang.String a2, boolean a3, boolean a4) throws matrix.util.MatrixException {}
}
