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

    public void close(matrix.db.Context context) throws matrix.util.MatrixException {}

    public matrix.db.RelationshipQueryIterator getIterator(matrix.db.Context context, matrix.util.StringList selects, short limit) throws matrix.util.MatrixException {
        List<RelationshipWithSelect> l = new ArrayList<>();
        for (Store.Rel r : Store.get().rels()) {
            if (limit > 0 && l.size() >= limit) break;
            if (!Select.typeMatches(r.type, type)) continue;
            if (!Where.test(context, r, where)) continue;
            l.add(new RelationshipWithSelect(context, r, selects));
        }
        return new RelationshipQueryIterator(l);
    }

    public void setRelationshipType(java.lang.String typePattern) throws matrix.util.MatrixException { type = typePattern; }
    /**
     * The vault pattern is ignored in this stub, so every connection in the store is searched; the
     * platform's query limits its results to the vaults that match the pattern.
     */
    public void setVaultPattern(java.lang.String vaultPattern) throws matrix.util.MatrixException {}
    public void setWhereExpression(java.lang.String whereClause) throws matrix.util.MatrixException { where = whereClause == null ? "" : whereClause; }
}
