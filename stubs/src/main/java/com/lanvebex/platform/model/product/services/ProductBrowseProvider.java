// Stand-in for the platform's com.lanvebex.platform.model.product.services.ProductBrowseProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.product.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices_IMPLIED;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider.NavBus;
import com.lanvebex.platform.model.services.NavigationServicesProvider.NavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider.NavBusTree;

import standin.Store;

/**
 * Product structure browsing on the store. The store holds no authoring (XCAD) files: the services that
 * answer about such files find none.
 */
public class ProductBrowseProvider {

    static final class OpenServices implements IPrdXCADOpenServices {

        /** One tree per path; a path lists the physical ids of objects and of the connections between them. */
        @Override
        public List<INavBusTree> createNavBusTreeListFromPidLists(matrix.db.Context context, List paths) {
            Store store = Store.get();
            List<INavBusTree> trees = new ArrayList<>();
            if (paths == null) return trees;
            for (Object p : paths) {
                List<?> path = (List<?>) p;
                NavBus node = null;
                for (int i = path.size() - 1; i >= 0; i--) {
                    String pid = String.valueOf(path.get(i));
                    Store.Obj o = store.obj(pid);
                    if (o != null) {
                        node = new NavBus(new Oxid(o.physicalid, o.type), new ArrayList<>());
                        continue;
                    }
                    Store.Rel r = store.rel(pid);
                    if (r == null) continue;
                    Store.Obj from = store.obj(r.from), to = store.obj(r.to);
                    NavBus child = node != null && node.getOxid().getPhysicalid().equals(to.physicalid) ? node
                            : new NavBus(new Oxid(to.physicalid, to.type), new ArrayList<>());
                    List<INavBusConnection> children = new ArrayList<>();
                    children.add(new NavBusConnection(new Oxid(r.physicalid, r.type), child));
                    node = new NavBus(new Oxid(from.physicalid, from.type), children);
                    if (i > 0 && from.physicalid.equalsIgnoreCase(String.valueOf(path.get(i - 1)))) i--;
                }
                if (node != null) trees.add(new NavBusTree(node));
            }
            return trees;
        }

        /** The tree of the first root, expanded {@code depth} levels. */
        @Override
        public INavBusTree expandXCADProductStructure(matrix.db.Context context, List roots, Object filter, int depth) {
            if (roots == null || roots.isEmpty()) return null;
            Store store = Store.get();
            Store.Obj o = store.obj(((IOxIdentifiable) roots.get(0)).getOxid().getPhysicalid());
            return o == null ? null : new NavBusTree(NavigationServicesProvider.expand(store, o, depth));
        }

        @Override
        public HashMap<INavBusObject, HashMap<String, Object>> getXCADAuthoringFileMD5AndFilename(matrix.db.Context context, Map objects) {
            return new HashMap<>();
        }
    }

    private static final IPrdXCADOpenServices OPEN = new OpenServices();

    private static final IPrdXCADNavigationServices_IMPLIED NAVIGATION = (context, objects, cad) -> new LinkedHashMap<>();

    public static com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices_IMPLIED getPrdXCADNavigationServices() {
        return NAVIGATION;
    }

    public static com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices getPrdXCADOpenServices() {
        return OPEN;
    }
}
