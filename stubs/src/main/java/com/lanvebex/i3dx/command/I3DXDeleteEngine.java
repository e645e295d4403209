// Stand-in for the platform's com.lanvebex.i3dx.command.I3DXDeleteEngine: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.lanvebex.i3dx.core.model.I3DXDeleteInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;

import standin.Select;
import standin.Store;

/**
 * Deletes the inputs' objects from the store, with the connections they are an end of. The whole delete is refused
 * (nothing deleted) when an input names no object, or names one the context user has no access to
 * (standin.Select.hasAccess, as the kernel's other deletes). An object that an instance (PLMCoreInstance,
 * PLMCoreRepInstance) from outside the deleted set still points to is refused, with an exception naming that parent.
 * The deleted set is every object the context has handed to the engine: a whole-structure delete hands each of its
 * objects once in a simulation (each in a transaction of its own, aborted), in no fixed order, then again for real.
 * So the set is known only when an object is handed again, and its instances are judged then. The store
 * keeps every revision as its own object, so the last-version option changes nothing here.
 */
public class I3DXDeleteEngine {

    /** Error tag: an input names no object of the store. */
    public static final String ERR_NOT_FOUND = "ERR_DELETE_OBJECT_NOT_FOUND";
    /** Error tag: the context user has no delete access to an input's object. */
    public static final String ERR_NO_ACCESS = "ERR_DELETE_NO_ACCESS";

    /** The objects each context has handed to the engine: its deleted set. */
    private static final Map<matrix.db.Context, Set<String>> HANDED = Collections.synchronizedMap(new WeakHashMap<>());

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
        List<String> refused = new ArrayList<>();
        for (Store.Obj o : toDelete) if (!Select.hasAccess(context, o, "delete")) refused.add(o.physicalid);
        if (!refused.isEmpty()) return new I3DXDeleteOutputs(false, ERR_NO_ACCESS, refused);
        Set<String> handed = HANDED.computeIfAbsent(context, c -> Collections.synchronizedSet(new HashSet<>()));
        List<Store.Obj> handedAgain = new ArrayList<>();
        for (Store.Obj o : toDelete) if (!handed.add(o.id)) handedAgain.add(o);
        for (Store.Obj o : handedAgain)
            for (Store.Rel r : store.relsTo(o)) {
                Store.Obj parent = store.obj(r.from);
                if (!handed.contains(r.from) && (store.isKindOf(r.type, "PLMCoreInstance") || store.isKindOf(r.type, "PLMCoreRepInstance")))
                    throw new IllegalStateException("Object " + o.type + " " + o.name + " " + o.revision + " is still instantiated by "
                            + parent.type + " " + parent.name + " " + parent.revision + ", which is not deleted");
            }
        for (Store.Obj o : toDelete) store.delete(o);
        return new I3DXDeleteOutputs(true, "", new ArrayList<>());
    }
}
