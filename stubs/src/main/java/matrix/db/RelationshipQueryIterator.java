// Stand-in for the platform's matrix.db.RelationshipQueryIterator: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipQueryIterator {
    private final java.util.Iterator<RelationshipWithSelect> it;

    public RelationshipQueryIterator(java.util.List<RelationshipWithSelect> l) { it = l.iterator(); }

    public void close() throws matrix.util.MatrixException {}
    public boolean hasNext() throws matrix.util.MatrixException { return it.hasNext(); }
    public java.lang.Object next() throws matrix.util.MatrixException { return it.next(); }
}
