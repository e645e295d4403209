// Stand-in for the platform's matrix.db.SignatureList: a small working replacement, not the platform's code.
package matrix.db;

public class SignatureList {
    private final java.util.List<Signature> list = new java.util.ArrayList<>();

    public void add(Signature s) { list.add(s); }
    public boolean isEmpty() throws matrix.util.MatrixException { return list.isEmpty(); }
    public java.util.Iterator iterator() throws matrix.util.MatrixException { return list.iterator(); }
}
