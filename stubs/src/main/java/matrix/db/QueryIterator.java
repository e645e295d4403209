// Stand-in for the platform's matrix.db.QueryIterator: a small working replacement, not the platform's code.
package matrix.db;

import java.util.List;

/** The objects found by a query, with their selects. */
public class QueryIterator implements java.lang.AutoCloseable,java.lang.Iterable<matrix.db.BusinessObjectWithSelect> {
    private final List<BusinessObjectWithSelect> found;
    private int pos;

    public QueryIterator(List<BusinessObjectWithSelect> found) { this.found = found; }

    public boolean hasNext() throws matrix.util.MatrixException { return pos < found.size(); }
    public java.lang.Object next() throws matrix.util.MatrixException {
        if (pos >= found.size()) throw new java.util.NoSuchElementException();
        return found.get(pos++);
    }
    public java.util.stream.Stream<matrix.db.BusinessObjectWithSelect> stream() throws matrix.util.MatrixException { return found.subList(pos, found.size()).stream(); }
    @Override public java.util.Iterator<BusinessObjectWithSelect> iterator() { return found.subList(pos, found.size()).iterator(); }
    @Override public void close() throws matrix.util.MatrixException {}
}
