// Stand-in for the platform's matrix.db.TransactionListener: a small working replacement, not the platform's code.
package matrix.db;

/** A listener named in the data file: told of the start, commit and abort of each transaction of a Context. */
public interface TransactionListener {
    default void onStart(Context context, String... args) {}
    default void onCommit(Context context, String... args) {}
    default void onAbort(Context context, String... args) {}
}
