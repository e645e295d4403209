// Stand-in for the platform's expansion engine: walks the store's connections from an object.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/** Expansion of an object along its connections, as expandSelect / getExpansionIterator / expand bus do it. */
public final class Expand {

    private Expand() {}

    /** One connection reached: the connection, the object at its other end, the level, and whether that end is "to". */
    public record Hop(Store.Rel rel, Store.Obj target, int level, boolean toSide) {}

    /**
     * Expands from the object, as the platform's expand: getTo follows connections whose "to" end is the object
     * (targets on the "from" side, e.g. parents); getFrom follows connections whose "from" end is the object
     * (targets on the "to" side, e.g. children). recurse: number of levels, 0 or less for all. limit: at most that many
     * hops (0: no limit). Patterns as in Select.typeMatches (derivedTypes: a type name also names its sub types);
     * where clauses as in Where. preventDuplicates: an object reached again is not expanded again.
     */
    public static List<Hop> run(Context ctx, Store.Obj root, String relPattern, String typePattern, boolean getTo, boolean getFrom,
                                int recurse, String objWhere, String relWhere, int limit, boolean preventDuplicates, boolean derivedTypes) {
        List<Hop> out = new ArrayList<>();
        int max = recurse <= 0 ? 32 : recurse;
        Set<String> seenRels = new HashSet<>();
        walk(ctx, root, 1, max, relPattern, typePattern, getTo, getFrom, objWhere, relWhere, limit, preventDuplicates, derivedTypes, seenRels, out);
        return out;
    }

    private static void walk(Context ctx, Store.Obj o, int level, int max, String relPattern, String typePattern, boolean getTo, boolean getFrom,
                             String objWhere, String relWhere, int limit, boolean preventDuplicates, boolean derivedTypes, Set<String> seenRels, List<Hop> out) {
        Store s = Store.get();
        List<Hop> hops = new ArrayList<>();
        if (getFrom) for (Store.Rel r : s.relsFrom(o)) hops.add(new Hop(r, s.obj(r.to), level, true));
        if (getTo) for (Store.Rel r : s.relsTo(o)) hops.add(new Hop(r, s.obj(r.from), level, false));
        for (Hop h : hops) {
            if (limit > 0 && out.size() >= limit) return;
            if (h.target() == null) continue;
            if (!Select.typeMatches(h.rel().type, relPattern == null || relPattern.isEmpty() ? "*" : relPattern)) continue;
            if (!Select.typeMatches(h.target().type, typePattern == null || typePattern.isEmpty() ? "*" : typePattern, derivedTypes)) continue;
            if (relWhere != null && !relWhere.isBlank() && !Where.test(ctx, h.rel(), relWhere)) continue;
            if (objWhere != null && !objWhere.isBlank() && !Where.test(ctx, h.target(), objWhere)) continue;
            // a connection is walked once on a path (no cycles), once per expansion when duplicates are prevented
            if (!seenRels.add(h.rel().id)) continue;
            out.add(h);
            if (level < max) walk(ctx, h.target(), level + 1, max, relPattern, typePattern, getTo, getFrom, objWhere, relWhere, limit, preventDuplicates, derivedTypes, seenRels, out);
            if (!preventDuplicates) seenRels.remove(h.rel().id);
        }
    }
}
