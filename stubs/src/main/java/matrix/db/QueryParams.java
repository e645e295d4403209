// Stand-in for the platform's matrix.db.QueryParams: a small working replacement, not the platform's code.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

/** A query by ids: the objects of the ids that exist, with the selects. */
public class QueryParams {
    private matrix.util.StringList ids = new matrix.util.StringList();
    private matrix.util.StringList selects = new matrix.util.StringList();

    public matrix.db.QueryIterator exec(matrix.db.Context a0) throws matrix.util.MatrixException {
        List<BusinessObjectWithSelect> l = new ArrayList<>();
        for (String id : ids) {
            Store.Obj o = Store.get().obj(id);
            if (o != null) l.add(new BusinessObjectWithSelect(a0, o, selects));
        }
        return new QueryIterator(l);
    }
    public static matrix.db.QueryParams getParams() throws matrix.util.MatrixException { return new QueryParams(); }
    public matrix.db.QueryParams setIds(matrix.util.StringList a0) throws matrix.util.MatrixException { ids = a0 == null ? new matrix.util.StringList() : a0; return this; }
    public matrix.db.QueryParams setSelectStatements(matrix.util.StringList a0) throws matrix.util.MatrixException { selects = a0; return this; }
}
