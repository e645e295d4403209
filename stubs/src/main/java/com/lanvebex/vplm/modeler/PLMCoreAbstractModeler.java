// Stand-in for the platform's com.lanvebex.vplm.modeler.PLMCoreAbstractModeler: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import standin.Store;

/**
 * A modeler session on the store. The M1 id of an object is its store id, its PLM id its physical id. Deletes
 * wait in the session until it is flushed.
 */
public class PLMCoreAbstractModeler {

    private final List<String> pendingDeletes = new ArrayList<>();

    public PLMCoreAbstractModeler() {}

    public java.lang.String[] M1ID2PLMID(java.util.ArrayList ids) {
        String[] out = new String[ids.size()];
        for (int i = 0; i < out.length; i++) {
            Store.Obj o = Store.get().obj(String.valueOf(ids.get(i)));
            out[i] = o == null ? "" : o.physicalid;
        }
        return out;
    }

    public java.lang.String[] PLMID2M1ID(java.util.ArrayList ids) {
        String[] out = new String[ids.size()];
        for (int i = 0; i < out.length; i++) {
            Store.Obj o = Store.get().obj(String.valueOf(ids.get(i)));
            out[i] = o == null ? "" : o.id;
        }
        return out;
    }

    /** The entities of these PLM ids: references, representations, or plain entities after their type. */
    public com.lanvebex.vplm.data.PLMxJResultSet getProperties(java.lang.String[] plmIds, java.lang.Object selects) {
        Store store = Store.get();
        List<PLMxEntityDef> rows = new ArrayList<>();
        for (String id : plmIds) {
            Store.Obj o = store.obj(id);
            if (o == null) return new PLMxJResultSet(rows, "No object " + id);
            Map<String, String> attrs = new LinkedHashMap<>(o.attributes);
            attrs.put("type", o.type);
            attrs.put("name", o.name);
            attrs.put("revision", o.revision);
            if (store.isKindOf(o.type, "PLMCoreReference")) rows.add(new PLMxReferenceEntity(o.physicalid, attrs));
            else if (store.isKindOf(o.type, "PLMCoreRepReference")) rows.add(new PLMxRepresentationEntity(o.physicalid, attrs));
            else rows.add(new PLMxEntityDef(o.physicalid, attrs));
        }
        return new PLMxJResultSet(rows, null);
    }

    public void delete(com.lanvebex.vplm.modeler.entity.PLMxEntityDef entity) throws PLMxModelerException {
        if (Store.get().obj(entity.getPLMIdentifier()) == null)
            throw new PLMxModelerException("delete", "No object " + entity.getPLMIdentifier());
        pendingDeletes.add(entity.getPLMIdentifier());
    }

    /** Applies the session's deletes; refused (nothing deleted) while an object to delete is used by one that stays. */
    public com.lanvebex.vplm.commit.CommitReport flushSession() throws PLMxModelerException {
        Store store = Store.get();
        List<Store.Obj> objects = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String pid : pendingDeletes) {
            Store.Obj o = store.obj(pid);
            if (o != null) {
                objects.add(o);
                ids.add(o.id);
            }
        }
        for (Store.Obj o : objects)
            for (Store.Rel r : store.relsTo(o))
                if (!ids.contains(r.from))
                    throw new PLMxModelerException("flushSession", o.type + " " + o.name + " " + o.revision + " is still used");
        List<String> deleted = new ArrayList<>();
        for (Store.Obj o : objects) {
            store.delete(o);
            deleted.add(o.physicalid);
        }
        pendingDeletes.clear();
        return new CommitReport(deleted);
    }

    /** The connections from the object down to {@code level} levels (0: all): rows of level, connection and object physical ids. */
    public com.lanvebex.vplm.data.PLMxJExpandSet navigate(java.lang.String m1Id, com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect[] selects, com.lanvebex.vplm.data.PLMxNavigateRelation[] relations, int level) {
        Store store = Store.get();
        List<String[]> rows = new ArrayList<>();
        Store.Obj o = store.obj(m1Id);
        if (o != null) expand(store, o, 1, level, rows, new ArrayList<>());
        return new PLMxJExpandSet(rows);
    }

    private static void expand(Store store, Store.Obj o, int depth, int level, List<String[]> rows, List<String> path) {
        if (level > 0 && depth > level || path.contains(o.id)) return;
        path.add(o.id);
        for (Store.Rel r : store.relsFrom(o)) {
            Store.Obj to = store.obj(r.to);
            rows.add(new String[] { String.valueOf(depth), r.physicalid, to.physicalid });
            expand(store, to, depth + 1, level, rows, path);
        }
        path.remove(path.size() - 1);
    }
}
