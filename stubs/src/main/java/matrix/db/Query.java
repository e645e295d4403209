// Stand-in for the platform's matrix.db.Query: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import standin.Select;
import standin.Store;
import standin.Where;

/** A temporary query on the store: type/name/revision/vault patterns and a where clause. */
public class Query {
    private String type = "*", name = "*", revision = "*", vault = "*", where = "";
    private boolean expandType = true;
    /** QueryScope.MIB: the module contents (of the branches of the context's profile) are searched, the revision is the scope's marker */
    private boolean mib;

    public Query() {}

    public void close(matrix.db.Context context) throws matrix.util.MatrixException {}

    /** The objects found (at most {@code limit} when {@code limit} > 0), with the selects {@code selects}. */
    public matrix.db.QueryIterator getIterator(matrix.db.Context context, matrix.util.StringList selects, short limit) throws matrix.util.MatrixException {
        List<BusinessObjectWithSelect> l = new ArrayList<>();
        for (Store.Obj o : find(context)) {
            if (limit > 0 && l.size() >= limit) break;
            l.add(new BusinessObjectWithSelect(context, o, selects));
        }
        return new QueryIterator(l);
    }

    /** The objects of the store the query finds. */
    public List<Store.Obj> find(Context ctx) {
        List<Store.Obj> l = new ArrayList<>();
        List<Store.Obj> all = mib ? Store.get().moduleContents(Store.get().selectors.get(ctx == null ? null : ctx.getCustomData(standin.Mql.PROFILE)))
                : Store.get().objects();
        for (Store.Obj o : all) {
            if (!Select.typeMatches(o.type, type, expandType)) continue;
            if (!fits(o.name, name) || !(mib || fits(o.revision, revision)) || !fits(o.vault, vault)) continue;
            if (!Where.test(ctx, o, where)) continue;
            l.add(o);
        }
        return l;
    }

    private static boolean fits(String value, String pattern) {
        if (pattern == null || pattern.isEmpty() || pattern.equals("*")) return true;
        for (String p : pattern.split(",")) if (Select.glob(value, p.trim(), false)) return true;
        return false;
    }

    public void open(matrix.db.Context context) throws matrix.util.MatrixException {}
    public void setBusinessObjectName(java.lang.String namePattern) throws matrix.util.MatrixException { name = namePattern; }
    public void setBusinessObjectRevision(java.lang.String revisionPattern) throws matrix.util.MatrixException { revision = revisionPattern; }
    public void setBusinessObjectType(java.lang.String typePattern) throws matrix.util.MatrixException { type = typePattern; }
    public void setExpandType(boolean expand) throws matrix.util.MatrixException { expandType = expand; }
    public void setQueryScope(java.lang.Object scope) throws matrix.util.MatrixException { mib = scope == QueryParamsBase.QueryScope.MIB; }
    public void setVaultPattern(java.lang.String vaultPattern) throws matrix.util.MatrixException { vault = vaultPattern; }
    public void setWhereExpression(java.lang.String whereClause) throws matrix.util.MatrixException { where = whereClause == null ? "" : whereClause; }
}
