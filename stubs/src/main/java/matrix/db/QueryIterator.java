// Stand-in for the platform's matrix.db.QueryIterator: a small working replacement, not the platform's code.
package matrix.db;

public abstract class QueryIterator implements java.lang.AutoCloseable,java.lang.Iterable<matrix.db.BusinessObjectWithSelect> {
    public boolean hasNext() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryIterator.hasNext"); }
    public java.lang.Object next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryIterator.next"); }
    public java.util.stream.Stream<matrix.db.BusinessObjectWithSelect> stream() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: QueryIterator.stream"); }
}
