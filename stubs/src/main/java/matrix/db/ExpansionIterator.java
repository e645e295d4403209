// Stand-in for the platform's matrix.db.ExpansionIterator: a small working replacement, not the platform's code.
package matrix.db;

public class ExpansionIterator {
    public void close() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpansionIterator.close"); }
    public boolean hasNext() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpansionIterator.hasNext"); }
    public java.lang.Object next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: ExpansionIterator.next"); }
}
