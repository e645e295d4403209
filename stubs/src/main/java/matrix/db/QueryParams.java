// Stand-in for the platform's matrix.db.QueryParams: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

/** A query by ids: the objects of the ids that exist, with the selects. */
public class QueryParams {
    private matrix.util.StringList ids = new matrix.util.StringList();
    private matrix.util.StringList selects = new matrix.util.StringList();

    public matrix.db.QueryIterator exec(matrix.db.Context context) throws matrix.util.MatrixException {
        List<BusinessObjectWithSelect> l = new ArrayList<>();
        for (String id : ids) {
            Store.Obj o = Store.get().obj(id);
            if (o != null) l.add(new BusinessObjectWithSelect(context, o, selects));
        }
        return new QueryIterator(l);
    }
    public static matrix.db.QueryParams getParams() throws matrix.util.MatrixException { return new QueryParams(); }
    public matrix.db.QueryParams setIds(matrix.util.StringList objectIds) throws matrix.util.MatrixException { ids = objectIds == null ? new matrix.util.StringList() : objectIds; return this; }
    public matrix.db.QueryParams setSelectStatements(matrix.util.StringList selectStatements) throws matrix.util.MatrixException { selects = selectStatements; return this; }
}
