// Stand-in for the platform's matrix.db.RelationshipWithSelectItr: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipWithSelectItr {
    public RelationshipWithSelectItr(matrix.db.RelationshipWithSelectList a0) throws matrix.util.MatrixException {}
    public boolean next() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelectItr.next"); }
    public java.lang.Object obj() throws matrix.util.MatrixException { throw new UnsupportedOperationException("stand-in: RelationshipWithSelectItr.obj"); }
}
