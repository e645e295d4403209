// Stand-in for the platform's matrix.db.ClientTaskList: a small working replacement, not the platform's code.
package matrix.db;

public class ClientTaskList {
    private final java.util.List<ClientTask> list = new java.util.ArrayList<>();

    public void add(ClientTask t) { list.add(t); }
    public int size() { return list.size(); }
    public ClientTask get(int i) { return list.get(i); }
    public void clear() { list.clear(); }
    public boolean isEmpty() { return list.isEmpty(); }
    public java.util.Iterator iterator() { return list.iterator(); }
}
