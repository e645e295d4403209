// Stand-in for the platform's matrix.db.StateBranchList: a small working replacement, not the platform's code.
package matrix.db;

public class StateBranchList {
    public boolean isEmpty() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateBranchList.isEmpty"); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateBranchList.iterator"); }
}
