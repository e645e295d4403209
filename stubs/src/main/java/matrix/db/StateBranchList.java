// Stand-in for the platform's matrix.db.StateBranchList: a small working replacement, not the platform's code.
package matrix.db;

public class StateBranchList {
    private final java.util.List<StateBranch> list = new java.util.ArrayList<>();

    public void add(StateBranch b) { list.add(b); }
    public boolean isEmpty() throws matrix.util.MatrixException { return list.isEmpty(); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { return list.iterator(); }
}
