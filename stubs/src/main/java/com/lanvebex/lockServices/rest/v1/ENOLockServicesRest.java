// Stand-in for the platform's com.lanvebex.lockServices.rest.v1.ENOLockServicesRest: a small working replacement, not the platform's code.
package com.lanvebex.lockServices.rest.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.Select;
import standin.Store;

/** Reservation of objects on the store (loaded by name by the product). */
public class ENOLockServicesRest {

    public ENOLockServicesRest() {}

    /**
     * Reserves (or unreserves) the objects for the context's user. An id that names no object, an object the user has
     * no reserve (unreserve) access to (standin.Select.hasAccess) or one reserved by another user is refused; when any
     * is refused nothing changes.
     *
     * @return physical id -> reason, for each refused object (empty when all were done)
     */
    public HashMap<String, String> reserveUnreserve(matrix.db.Context context, boolean reserve, List ids) {
        Store store = Store.get();
        String user = context.getUser(), access = reserve ? "reserve" : "unreserve";
        HashMap<String, String> refused = new HashMap<>();
        List<Store.Obj> objects = new ArrayList<>();
        for (Object x : ids) {
            String id = String.valueOf(x);
            Store.Obj o = store.obj(id);
            if (o == null) {
                refused.put(id, "No object " + id);
            } else if (!Select.hasAccess(context, o, access)) {
                refused.put(id, "No " + access + " access to " + o.type + " " + o.name + " " + o.revision);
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
