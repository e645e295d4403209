// Stand-in for the platform's matrix.db.RelationshipQuery: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import standin.Select;
import standin.Store;
import standin.Where;

/** A query on the store's connections: type pattern and a where clause. */
public class RelationshipQuery {
    private String type = "*", where = "";

    public RelationshipQuery() {}

    public void close(matrix.db.Context a0) throws matrix.util.MatrixException {}

    public matrix.db.RelationshipQueryIterator getIterator(matrix.db.Context a0, matrix.util.StringList a1, short a2) throws matrix.util.MatrixException {
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (Store.Rel r : Store.get().rels()) {
            if (a2 > 0 && l.size() >= a2) break;
            if (!Select.typeMatches(r.type, type)) continue;
            if (!Where.test(a0, r, where)) continue;
            l.add(new RelationshipWithSelect(a0, r, a1));
        }
        return new RelationshipQueryIterator(l);
    }

    public void setRelationshipType(java.lang.String a0) throws matrix.util.MatrixException { type = a0; }
    public void setVaultPattern(java.lang.String a0) throws matrix.util.MatrixException {}
    public void setWhereExpression(java.lang.String a0) throws matrix.util.MatrixException { where = a0 == null ? "" : a0; }
}
