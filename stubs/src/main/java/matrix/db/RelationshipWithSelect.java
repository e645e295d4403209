// Stand-in for the platform's matrix.db.RelationshipWithSelect: a small working replacement, not the platform's code.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Select;
import standin.Store;

/** A connection with the values of its selects (and, from an expansion, the object reached with its selects). */
public class RelationshipWithSelect extends matrix.db.Relationship {
    private final Context context;
    private final Map<String, List<String>> data = new LinkedHashMap<>();
    private BusinessObjectWithSelect target;

    public RelationshipWithSelect(Context ctx, Store.Rel r, java.util.List<String> relSelects) {
        super(r.id);
        context = ctx;
        if (relSelects != null) for (String s : relSelects) data.put(s, Select.rel(ctx, r, s));
    }

    /** A connection reached by an expansion, with the selects of the object reached and of the connection. */
    public RelationshipWithSelect(Context ctx, standin.Expand.Hop h, java.util.List<String> busSelects, java.util.List<String> relSelects) {
        this(ctx, h.rel(), relSelects);
        target = new BusinessObjectWithSelect(ctx, h.target(), busSelects);
    }


    private Store.Rel rel() throws matrix.util.MatrixException {
        Store.Rel r = standinRel();
        if (r == null) throw new matrix.util.MatrixException("Connection '" + relId + "' does not exist");
        return r;
    }

    public matrix.db.BusinessObject getFrom() throws matrix.util.MatrixException {
        return new BusinessObject(Store.get().obj(rel().from));
    }

    public matrix.db.RelationshipType getRelationshipType() throws matrix.util.MatrixException {
        return new RelationshipType(rel().type);
    }

    /** The first value of a select on the connection, "" when there is nothing to select. */
    public java.lang.String getSelectData(java.lang.String select) {
        List<String> v = data.get(select);
        if (v == null) {
            Store.Rel r = standinRel();
            v = r == null ? List.of() : Select.rel(context, r, select);
        }
        return Select.first(v);
    }

    public matrix.db.BusinessObjectWithSelect getTarget() throws matrix.util.MatrixException {
        return target;
    }

    public java.lang.String getTargetSelectData(java.lang.String select) throws matrix.util.MatrixException {
        return target == null ? "" : target.getSelectData(select);
    }

    public matrix.db.BusinessObject getTo() throws matrix.util.MatrixException {
        return new BusinessObject(Store.get().obj(rel().to));
    }

    public java.lang.String getTypeName() throws matrix.util.MatrixException {
        return rel().type;
    }
}
