// Stand-in for the platform's matrix.db.StateList: a small working replacement, not the platform's code.
package matrix.db;

public class StateList {
    private final java.util.List<State> list = new java.util.ArrayList<>();

    public void add(State s) { list.add(s); }
    public boolean isEmpty() throws matrix.util.MatrixException { return list.isEmpty(); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { return list.iterator(); }
    public int size() throws matrix.util.MatrixException { return list.size(); }
}
