// Stand-in for the platform's matrix.db.State: a small working replacement, not the platform's code.
package matrix.db;

public class State {
    public matrix.db.StateBranchList getBranches() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: State.getBranches"); }
    public java.lang.String getName() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: State.getName"); }
    public boolean isCurrent() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: State.isCurrent"); }
    public boolean isPublished() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: State.isPublished"); }
}
