// Stand-in for the platform's matrix.db.BusinessObjectProxy: a small working replacement, not the platform's code.
package matrix.db;

public class BusinessObjectProxy {
    /**
     * Every argument is ignored in this stub, while the platform's proxy keeps the object, format
     * and file it names for file transfer.
     */
    public BusinessObjectProxy(java.lang.String objectId, java.lang.String format, java.lang.String fileName, boolean lock, boolean append) throws matrix.util.MatrixException {}
}
