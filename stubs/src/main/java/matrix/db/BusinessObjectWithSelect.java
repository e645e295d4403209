// Stand-in for the platform's matrix.db.BusinessObjectWithSelect: a small working replacement, not the platform's code.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Select;
import standin.Store;

/** A business object with the values of its selects, evaluated on the store when it was made. */
public class BusinessObjectWithSelect extends matrix.db.BusinessObject {
    private final Map<String, List<String>> data = new LinkedHashMap<>();
    private final Context context;

    public BusinessObjectWithSelect(Context ctx, Store.Obj o, java.util.List<String> selects) {
        super(o);
        context = ctx;
        if (selects != null) for (String s : selects) data.put(s, Select.bus(ctx, o, s));
    }

    /** The values of a select (null when there is nothing to select). */
    public matrix.util.StringList getSelectDataList(java.lang.String select) throws matrix.util.MatrixException {
        List<String> v = values(select);
        return v.isEmpty() ? null : new matrix.util.StringList((Object) v);
    }

    /** The first value of a select, "" when there is nothing to select. */
    @Override
    public java.lang.String getSelectData(java.lang.String select) {
        return Select.first(values(select));
    }

    private List<String> values(String sel) {
        List<String> v = data.get(sel);
        if (v == null) {
            Store.Obj o = standinObj();
            v = o == null ? List.of() : Select.bus(context, o, sel);
        }
        return v;
    }
}
