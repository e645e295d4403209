// Stand-in for the platform's matrix.db.Access: a small working replacement, not the platform's code.
package matrix.db;

public class Access {
    private long flag;

    public Access() {}

    /** The access bits: bit n set for each access number n of the list. */
    public java.lang.Long getLongAccessFlag() throws matrix.util.MatrixException { return flag; }

    public void processIntList(matrix.util.IntList accessNumbers) throws matrix.util.MatrixException {
        for (int i : accessNumbers.values()) if (i >= 0 && i < 64) flag |= 1L << i;
    }
}
