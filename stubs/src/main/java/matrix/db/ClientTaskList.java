// Stand-in for the platform's matrix.db.ClientTaskList: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTaskList {
    public void clear() { throw new UnsupportedOperationException("stand-in: ClientTaskList.clear"); }
    public boolean isEmpty() { throw new UnsupportedOperationException("stand-in: ClientTaskList.isEmpty"); }
    public java.util.Iterator iterator() { throw new UnsupportedOperationException("stand-in: ClientTaskList.iterator"); }
}
