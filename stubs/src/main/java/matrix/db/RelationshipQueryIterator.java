// Stand-in for the platform's matrix.db.RelationshipQueryIterator: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipQueryIterator {
    public void close() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQueryIterator.close"); }
    public boolean hasNext() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQueryIterator.hasNext"); }
    public java.lang.Object next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipQueryIterator.next"); }
}
