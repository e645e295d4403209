// Stand-in for the platform's matrix.db.RelationshipWithSelectItr: a small working replacement, not the platform's code.
package matrix.db;

public class RelationshipWithSelectItr {
    private final RelationshipWithSelectList list;
    private int pos = -1;

    public RelationshipWithSelectItr(matrix.db.RelationshipWithSelectList relationships) throws matrix.util.MatrixException { list = relationships; }
    public boolean next() throws matrix.util.MatrixException { return ++pos < list.size(); }
    public java.lang.Object obj() throws matrix.util.MatrixException { return list.get(pos); }
}
