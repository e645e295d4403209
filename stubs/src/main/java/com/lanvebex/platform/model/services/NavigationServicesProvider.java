// Stand-in for the platform's com.lanvebex.platform.model.services.NavigationServicesProvider: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import standin.Store;

public class NavigationServicesProvider {

    /** A business object of the store; its children are the connections it is the "from" end of. */
    public static final class NavBus implements INavBusObject, IOxIdentifiable {
        private final Oxid oxid;
        private List<INavBusConnection> children;

        public NavBus(Oxid oxid) {
            this.oxid = oxid;
        }

        /** Children given by the caller (a path or an expansion of limited depth). */
        public NavBus(Oxid oxid, List<INavBusConnection> children) {
            this.oxid = oxid;
            this.children = children;
        }

        @Override
        public Oxid getOxid() {
            return oxid;
        }

        @Override
        public List<INavBusConnection> listChildren() {
            if (children == null) {
                children = new ArrayList<>();
                Store store = Store.get();
                Store.Obj o = store.obj(oxid.getPhysicalid());
                if (o != null)
                    for (Store.Rel r : store.relsFrom(o)) {
                        Store.Obj to = store.obj(r.to);
                        children.add(new NavBusConnection(new Oxid(r.physicalid, r.type), new NavBus(new Oxid(to.physicalid, to.type))));
                    }
            }
            return children;
        }

        @Override
        public boolean equals(Object x) {
            return x instanceof NavBus && ((NavBus) x).oxid.equals(oxid);
        }

        @Override
        public int hashCode() {
            return oxid.hashCode();
        }
    }

    /** A connection of the store, leading to its "to" end. */
    public static final class NavBusConnection implements INavBusConnection, IOxIdentifiable {
        private final Oxid oxid;
        private final NavBus child;

        public NavBusConnection(Oxid oxid, NavBus child) {
            this.oxid = oxid;
            this.child = child;
        }

        @Override
        public Oxid getOxid() {
            return oxid;
        }

        public NavBus getChild() {
            return child;
        }
    }

    /** A tree of business objects: a root and every node reached. */
    public static final class NavBusTree implements INavBusTree {
        private final INavBusObject root;
        private final Set<INavBusObject> nodes = new LinkedHashSet<>();

        public NavBusTree(INavBusObject root) {
            this.root = root;
            collect(root);
        }

        private void collect(INavBusObject n) {
            if (n == null || !nodes.add(n)) return;
            for (INavBusConnection c : n.listChildren())
                if (c instanceof NavBusConnection) collect(((NavBusConnection) c).getChild());
        }

        @Override
        public Set<INavBusObject> getNodeSet() {
            return nodes;
        }

        @Override
        public INavBusObject getTreeRoot() {
            return root;
        }
    }

    /** The object expanded over its "from" connections down to {@code depth} levels (depth < 1: one level). */
    public static NavBus expand(Store store, Store.Obj o, int depth) {
        List<INavBusConnection> children = new ArrayList<>();
        for (Store.Rel r : store.relsFrom(o)) {
            Store.Obj to = store.obj(r.to);
            NavBus child = depth > 1 ? expand(store, to, depth - 1) : new NavBus(new Oxid(to.physicalid, to.type), new ArrayList<>());
            children.add(new NavBusConnection(new Oxid(r.physicalid, r.type), child));
        }
        return new NavBus(new Oxid(o.physicalid, o.type), children);
    }

    private static final INavBusProvider PROVIDER = (context, oxid) -> oxid == null ? null : new NavBus(oxid);

    public static com.lanvebex.platform.model.itf.nav.INavBusProvider getNavBusProvider() {
        return PROVIDER;
    }
}
