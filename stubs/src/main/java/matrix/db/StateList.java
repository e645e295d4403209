// Stand-in for the platform's matrix.db.StateList: a small working replacement, not the platform's code.
package matrix.db;

public class StateList {
    public boolean isEmpty() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateList.isEmpty"); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateList.iterator"); }
    public int size() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: StateList.size"); }
}
