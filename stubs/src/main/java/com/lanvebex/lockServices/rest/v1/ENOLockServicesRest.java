// Stand-in for the platform's com.lanvebex.lockServices.rest.v1.ENOLockServicesRest: a small working replacement, not the platform's code.
package com.lanvebex.lockServices.rest.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Store;

/** Reservation of objects on the store (loaded by name by the product). */
public class ENOLockServicesRest {

    public ENOLockServicesRest() {}

    /**
     * Reserves (or unreserves) the objects for the context's user. An object reserved by another user, or an id
     * that names no object, is refused; when any is refused nothing changes.
     *
     * @return physical id -> reason, for each refused object (empty when all were done)
     */
    public HashMap<String, String> reserveUnreserve(matrix.db.Context context, boolean reserve, List ids) {
        Store store = Store.get();
        String user = context.getUser();
        HashMap<String, String> refused = new HashMap<>();
        List<Store.Obj> objects = new ArrayList<>();
        for (Object x : ids) {
            String id = String.valueOf(x);
            Store.Obj o = store.obj(id);
            if (o == null) {
                refused.put(id, "No object " + id);
            } else if (o.reserved && !o.reservedby.isEmpty() && !o.reservedby.equals(user)) {
                refused.put(id, "Object is reserved by " + o.reservedby);
            } else {
                objects.add(o);
            }
        }
        if (!refused.isEmpty()) return refused;
        for (Store.Obj o : objects) {
            o.reserved = reserve;
            o.reservedby = reserve ? user : "";
            o.modified = Store.now();
            o.history.add((reserve ? "reserve" : "unreserve") + " - user: " + user + "  time: " + o.modified);
        }
        return refused;
    }
}
