// Stand-in for the platform's matrix.db.TransactionListener: a small working replacement, not the platform's code.
package matrix.db;

public interface TransactionListener {
}
