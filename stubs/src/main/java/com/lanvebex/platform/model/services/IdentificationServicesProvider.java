// Stand-in for the platform's com.lanvebex.platform.model.services.IdentificationServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import standin.Store;

public class IdentificationServicesProvider {

    /** Identifiers from the store: an object's or a connection's physical id with its type. */
    static final class StoreOxidService implements IOxidService {

        @Override
        public Oxid getOxidFromPid(matrix.db.Context context, String pid) {
            Store store = Store.get();
            Store.Obj o = store.obj(pid);
            if (o != null) return new Oxid(o.physicalid, o.type);
            Store.Rel r = store.rel(pid);
            return r == null ? null : new Oxid(r.physicalid, r.type);
        }

        @Override
        public List<Oxid> getOxidsFromPids(matrix.db.Context context, List pids) {
            List<Oxid> l = new ArrayList<>();
            if (pids == null) return l;
            for (Object pid : pids) {
                Oxid x = getOxidFromPid(context, String.valueOf(pid));
                if (x != null) l.add(x);
            }
            return l;
        }
    }

    private static final IOxidService SERVICE = new StoreOxidService();

    public static com.lanvebex.platform.model.itf.IOxidService getOxidService() {
        return SERVICE;
    }
}
