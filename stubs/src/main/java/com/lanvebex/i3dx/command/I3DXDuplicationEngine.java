// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDuplicationEngine: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;

import standin.Store;

/**
 * Duplication on the store. Each input object is copied (new name, first revision, first state of its policy).
 * Clone copies every connection the objects are the "from" end of; copy copies only the connections given.
 * A copied connection whose "to" end was copied too leads to that copy.
 */
public class I3DXDuplicationEngine {

    public static java.util.List<com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput> executeClone(matrix.db.Context context, java.util.Collection objects) {
        return duplicate(context, objects, null);
    }

    public static java.util.List<com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput> executeCopy(matrix.db.Context context, java.util.Collection objects, java.util.Collection rels) {
        return duplicate(context, objects, rels == null ? new ArrayList<>() : rels);
    }

    private static List<I3DXCloneReviseOutput> duplicate(matrix.db.Context context, Collection<?> objects, Collection<?> rels) {
        Store store = Store.get();
        String user = context == null ? "" : context.getUser();
        List<I3DXCloneReviseOutput> out = new ArrayList<>();
        Map<String, Store.Obj> copies = new LinkedHashMap<>();
        for (Object x : objects) {
            String id = ((I3DXCloneReviseBoInput) x).getId();
            Store.Obj o = store.obj(id);
            if (o == null) throw new IllegalArgumentException("Duplicate: no object " + id);
            if (copies.containsKey(o.id)) continue;
            String name = o.name + "-" + Store.newPhysicalId().substring(0, 6).toLowerCase();
            Store.Obj n = store.copy(o, name, null, user);
            copies.put(o.id, n);
            out.add(new I3DXCloneReviseOutput(I3DXCloneReviseOutput.Kind.BUSINESS_OBJECT, o.physicalid, n.physicalid));
        }
        List<Store.Rel> toCopy = new ArrayList<>();
        if (rels == null) {
            for (String id : copies.keySet()) toCopy.addAll(store.relsFrom(store.obj(id)));
        } else {
            for (Object x : rels) {
                String id = ((I3DXCloneReviseRelInput) x).getId();
                Store.Rel r = store.rel(id);
                if (r == null) throw new IllegalArgumentException("Duplicate: no connection " + id);
                toCopy.add(r);
            }
        }
        for (Store.Rel r : toCopy) {
            Store.Obj from = copies.getOrDefault(r.from, store.obj(r.from));
            Store.Obj to = copies.getOrDefault(r.to, store.obj(r.to));
            Store.Rel c = store.connect(r.type, from, to);
            c.attributes.putAll(r.attributes);
            c.interfaces.addAll(r.interfaces);
            out.add(new I3DXCloneReviseOutput(I3DXCloneReviseOutput.Kind.RELATIONSHIP, r.physicalid, c.physicalid));
        }
        return out;
    }
}
