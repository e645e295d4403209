// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDeleteEngine: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.i3dx.core.model.I3DXDeleteInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;

import standin.Store;

/**
 * Deletes the inputs' objects from the store, with the connections they are an end of. The whole delete is refused
 * (nothing deleted) when an input names no object, or when an object is still referenced: the "to" end of a
 * connection from an object not being deleted. The store keeps every revision as its own object, so the
 * last-version option changes nothing here.
 */
public class I3DXDeleteEngine {

    /** Error tag: an object to delete is still the "to" end of a connection from an object that stays. */
    public static final String ERR_REFERENCED = "ERR_DELETE_OBJECT_REFERENCED";
    /** Error tag: an input names no object of the store. */
    public static final String ERR_NOT_FOUND = "ERR_DELETE_OBJECT_NOT_FOUND";

    public static com.lanvebex.i3dx.core.model.I3DXDeleteOutputs executeDelete(matrix.db.Context context, java.util.ArrayList inputs, com.lanvebex.i3dx.core.model.I3DXDeleteOptions options) {
        Store store = Store.get();
        Set<Store.Obj> toDelete = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Object x : inputs) {
            String id = ((I3DXDeleteInput) x).getId();
            Store.Obj o = store.obj(id);
            if (o == null) missing.add(id); else toDelete.add(o);
        }
        if (!missing.isEmpty()) return new I3DXDeleteOutputs(false, ERR_NOT_FOUND, missing);
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Obj o : toDelete) ids.add(o.id);
        List<String> referenced = new ArrayList<>();
        for (Store.Obj o : toDelete)
            for (Store.Rel r : store.relsTo(o))
                if (!ids.contains(r.from)) {
                    referenced.add(o.physicalid);
                    break;
                }
        if (!referenced.isEmpty()) return new I3DXDeleteOutputs(false, ERR_REFERENCED, referenced);
        for (Store.Obj o : toDelete) store.delete(o);
        return new I3DXDeleteOutputs(true, "", new ArrayList<>());
    }
}
