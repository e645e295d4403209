// Stand-in for the platform's versioning engine (com.lanvebex.enovia.versioning): versions made on the store.
package com.lanvebex.enovia.versioning.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IRequestMerge;
import com.lanvebex.enovia.versioning.interfaces.IRequestReplaceObject;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningAttribute;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import standin.Store;

/**
 * Versioning on the store. A request names ancestors with the meaning of each link: EVOLUTION/LAST/MINOR make the
 * next revision of the ancestor, STUDY/FIX/DERIVATIVE/PSTUDY/SPLIT a branch (also a new revision of the family),
 * SPINOFF (with DUPLICATE for the null key) a copy that starts a new family. The links made are kept on the new
 * version in the store (its ancestors) for the version graph; a version without them has its previous revision as
 * EVOLUTION ancestor.
 */
final class StoreVersioningServices implements IVersioningServices {

    private static final ENOVersioningSemanticRelationType[] NEXT = {
            ENOVersioningSemanticRelationType.LAST, ENOVersioningSemanticRelationType.EVOLUTION, ENOVersioningSemanticRelationType.MINOR,
            ENOVersioningSemanticRelationType.STUDY, ENOVersioningSemanticRelationType.FIX, ENOVersioningSemanticRelationType.DERIVATIVE,
            ENOVersioningSemanticRelationType.PSTUDY, ENOVersioningSemanticRelationType.SPLIT };

    static final class Request implements IRequestAddVersion {
        final Map<String, ENOVersioningSemanticRelationType> intents = new LinkedHashMap<>();
        final Map<String, ENOVersioningAttribute> attributes = new LinkedHashMap<>();
        Set<String> relsToDuplicate, relTypesToDuplicate, excludedRels = new HashSet<>(), composeeToExclude = new HashSet<>();
        String copyFromId, newVersionId, newVersionCode, newVersionLabel;
        char type = 'B', reason = 'R';
        final List<String> contents = new ArrayList<>();

        Request(Map<?, ?> intents) {
            if (intents != null)
                for (Map.Entry<?, ?> e : intents.entrySet())
                    this.intents.put(e.getKey() == null ? null : String.valueOf(e.getKey()), (ENOVersioningSemanticRelationType) e.getValue());
        }

        Request(char type, char reason, String from, String to) {
            this.type = type;
            this.reason = reason;
            this.copyFromId = from;
            this.newVersionId = to;
        }

        /** The ancestor to copy from and the meaning of the link, or null. */
        Map.Entry<String, ENOVersioningSemanticRelationType> source() {
            for (ENOVersioningSemanticRelationType t : NEXT)
                for (Map.Entry<String, ENOVersioningSemanticRelationType> e : intents.entrySet())
                    if (e.getKey() != null && e.getValue() == t) return e;
            for (Map.Entry<String, ENOVersioningSemanticRelationType> e : intents.entrySet())
                if (e.getKey() != null && e.getValue() == ENOVersioningSemanticRelationType.SPINOFF) return e;
            return null;
        }

        @Override public Map<String, ENOVersioningAttribute> getAttributeValues() { return attributes; }
        @Override public String getCopyFromId() { return copyFromId; }
        @Override
        public String getNewVersionCode() throws ENOVersioningException {
            if (newVersionCode == null) throw new ENOVersioningException("3", "No version code computed yet for " + intents);
            return newVersionCode;
        }
        @Override public List<String> getNewVersionContentsId() { return contents; }
        @Override public String getNewVersionId() { return newVersionId; }
        @Override public char getReason() { return reason; }
        @Override public char getType() { return type; }
        @Override public Map<String, ENOVersioningSemanticRelationType> getVersionIntents() { return intents; }

        @Override
        public void putAttributeValue(String name, Object count, String value) {
            attributes.put(name, new ENOVersioningAttribute((short) 1, value));
        }

        @Override
        public void putAttributeValues(Map values) {
            for (Object e : values.entrySet()) {
                Map.Entry<?, ?> x = (Map.Entry<?, ?>) e;
                Object v = x.getValue();
                attributes.put(String.valueOf(x.getKey()), v instanceof ENOVersioningAttribute ? (ENOVersioningAttribute) v : new ENOVersioningAttribute((short) 1, String.valueOf(v)));
            }
        }

        @Override public void setBranchInfo(String name, String a, String b) { if (name != null && !name.isEmpty()) newVersionCode = name; }
        @Override public void setComposeeToExclude(Set types) { composeeToExclude = new HashSet<>(types); }
        @Override public void setExcludedRels(Set rels) { excludedRels = new HashSet<>(rels); }
        @Override public void setNewVersionCode(String code) { newVersionCode = code; }
        @Override public void setNewVersionLabel(String label) { newVersionLabel = label; }

        @Override
        public void setRelsToDuplicate(Set rels, Set relTypes) {
            relsToDuplicate = new HashSet<>(rels);
            relTypesToDuplicate = new HashSet<>(relTypes);
        }

        @Override
        public String toString() {
            return "AddVersion" + intents + " " + copyFromId + " => " + newVersionId;
        }
    }

    static final class Merge implements IRequestMerge {
        final String source, target;
        final List<String[]> ops = new ArrayList<>();

        Merge(String source, String target) {
            this.source = source;
            this.target = target;
        }

        @Override public void createComposee(String id) { ops.add(new String[] { "createComposee", id }); }
        @Override public void createRelReroute(String id) { ops.add(new String[] { "createRel", id }); }
        @Override public void createRelReuse(String id) { ops.add(new String[] { "createRel", id }); }
        @Override public void deleteComposee(String id) { ops.add(new String[] { "deleteComposee", id }); }
        @Override public void deleteRel(String id) { ops.add(new String[] { "deleteRel", id }); }
        @Override public void setMergeScope(Set a, Set b) {}
        @Override public void updateComposee(String from, String to) { ops.add(new String[] { "updateComposee", from, to }); }
        @Override public void updateRel(String from, String to) { ops.add(new String[] { "updateRel", from, to }); }
        @Override public void updateRelReroute(String from, String to, String newEnd) { ops.add(new String[] { "updateRelReroute", from, to, newEnd }); }
    }

    // ------------------------------------------------------------------ requests
    @Override
    public IRequestAddVersion newRequestAddVersion(String revision, Map intents) throws ENOVersioningException {
        Request r = new Request(intents);
        if (revision != null && !revision.isEmpty()) r.newVersionCode = revision;
        return r;
    }

    @Override
    public IRequestMerge newRequestMerge(String source, String target) {
        return new Merge(source, target);
    }

    /** A replacement: connections of new versions that led to {@code replaced} lead to {@code replacing}. */
    static final class Replace implements IRequestReplaceObject {
        final String replacing, replaced;

        Replace(String replacing, String replaced) {
            this.replacing = replacing;
            this.replaced = replaced;
        }
    }

    @Override
    public IRequestReplaceObject newRequestReplaceObject(String replacing, String replaced) {
        return new Replace(replacing, replaced);
    }

    @Override
    public ENOVersioningOptions initializeOptions(Object prefix, int flags) {
        return new ENOVersioningOptions().setPrefix(prefix == null ? null : String.valueOf(prefix));
    }

    // ------------------------------------------------------------------ execution
    @Override
    public void addVersions(matrix.db.Context context, ENOVersioningOptions options, Map requests) {
        execute(context, options == null ? null : options.getPrefix(), requests, null);
    }

    @Override
    public void addVersions(matrix.db.Context context, String prefix, int flags, Map requests) {
        execute(context, prefix, requests, null);
    }

    /** New versions whose copied connections lead to the replacing objects instead of the replaced ones. */
    @Override
    public void addVersions(matrix.db.Context context, ENOVersioningOptions options, Map requests, HashMap replacements) {
        execute(context, options == null ? null : options.getPrefix(), requests, replacements);
    }

    private void execute(matrix.db.Context context, String prefix, Map requests, Map replacements) {
        Store store = Store.get();
        String user = context == null ? "" : context.getUser();
        Map<String, String> newIdByOldId = new HashMap<>();
        if (replacements != null)
            for (Object v : replacements.values()) {
                Replace x = (Replace) v;
                Store.Obj a = store.obj(x.replacing), b = store.obj(x.replaced);
                if (a != null && b != null) newIdByOldId.put(b.id, a.id);
            }
        List<Request> done = new ArrayList<>();
        for (Object v : new ArrayList<>(requests.values())) {
            Request r = (Request) v;
            if (r.type != 'B' || r.newVersionId != null) continue;
            Map.Entry<String, ENOVersioningSemanticRelationType> src = r.source();
            if (src == null) throw new IllegalArgumentException("versioning: request without an ancestor to copy " + r.intents);
            Store.Obj o = store.obj(src.getKey());
            if (o == null) throw new IllegalArgumentException("versioning: no object " + src.getKey());
            Store.Obj n;
            if (src.getValue() == ENOVersioningSemanticRelationType.SPINOFF) {
                String name = (prefix != null && !prefix.isEmpty() ? prefix : "") + o.name;
                if (prefix == null || prefix.isEmpty() || store.find(o.type, name, null) != null)
                    name = name + "-" + Store.newPhysicalId().substring(0, 6).toLowerCase();
                n = store.copy(o, name, null, user);
            } else {
                // a new version of the family: the state must allow it, an evolution starts from the last version, a code is not reused
                if (!standin.Select.hasAccess(context, o, "revise")) throw new IllegalStateException("No revise access to version " + o.type + " " + o.name + " " + o.revision);
                Store.PolicyDef p = store.policies.get(o.policy);
                if (p != null && p.state(o.current) != null && !p.state(o.current).revisionable)
                    throw new IllegalStateException("Version " + o.type + " " + o.name + " " + o.revision + " cannot be revised in state " + o.current);
                if (src.getValue() == ENOVersioningSemanticRelationType.EVOLUTION && store.last(o) != o)
                    throw new IllegalStateException("Version " + o.type + " " + o.name + " " + o.revision + " is not the last version of its family");
                if (r.newVersionCode != null && store.find(o.type, o.name, r.newVersionCode) != null)
                    throw new IllegalStateException("Version " + o.type + " " + o.name + " " + r.newVersionCode + " already exists");
                n = store.revise(o, r.newVersionCode, user);
                if (src.getValue() == ENOVersioningSemanticRelationType.MINOR) n.minorOrder = store.last(o).minorOrder + 1;
            }
            for (Map.Entry<String, ENOVersioningAttribute> a : r.attributes.entrySet())
                if (n.attributes.containsKey(a.getKey())) n.attributes.put(a.getKey(), a.getValue().getFirstValue());
            // the label names the new version as users see it (a family's versions share type and name)
            if (r.newVersionLabel != null && n.attributes.containsKey("PLMEntity.PLM_ExternalID")) n.attributes.put("PLMEntity.PLM_ExternalID", r.newVersionLabel);
            // the new version records the version it was made from, and is the last version of its family
            if (n.attributes.containsKey("PLMReference.V_DerivedFrom")) n.attributes.put("PLMReference.V_DerivedFrom", o.physicalid);
            for (Store.Obj f : store.revisions(n))
                if (f.attributes.containsKey("PLMReference.V_isLastVersion")) f.attributes.put("PLMReference.V_isLastVersion", f == n ? "TRUE" : "FALSE");
            r.copyFromId = o.physicalid;
            r.newVersionId = n.physicalid;
            r.newVersionCode = n.revision;
            for (Map.Entry<String, ENOVersioningSemanticRelationType> e : r.intents.entrySet())
                if (e.getKey() != null) n.ancestors.put(store.obj(e.getKey()) == null ? e.getKey() : store.obj(e.getKey()).physicalid,
                        ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString(e.getValue()));
            if (!newIdByOldId.containsKey(o.id)) newIdByOldId.put(o.id, n.id);
            done.add(r);
        }
        // connections of the new versions ("from" end), re-pointed to the new versions made in the same call
        for (Request r : done) {
            Store.Obj o = store.obj(r.copyFromId), n = store.obj(r.newVersionId);
            for (Store.Rel rel : store.relsFrom(o)) {
                if (r.excludedRels.contains(rel.physicalid) || r.excludedRels.contains(rel.id)) continue;
                if (r.relTypesToDuplicate != null && r.relTypesToDuplicate.contains(rel.type)
                        && !r.relsToDuplicate.contains(rel.physicalid) && !r.relsToDuplicate.contains(rel.id)) continue;
                Store.Obj to = store.obj(newIdByOldId.getOrDefault(rel.to, rel.to));
                if (r.composeeToExclude.contains(to.type)) continue;
                Store.Rel c = store.connect(rel.type, n, to);
                c.attributes.putAll(rel.attributes);
                c.interfaces.addAll(rel.interfaces);
                boolean asked = r.relsToDuplicate != null && (r.relsToDuplicate.contains(rel.physicalid) || r.relsToDuplicate.contains(rel.id));
                requests.put(c.physicalid, new Request('R', asked ? 'R' : 'E', rel.physicalid, c.physicalid));
            }
        }
    }

    @Override
    public void computeVersionNumbers(matrix.db.Context context, Object options, Map requests, boolean checkValidity) throws ENOVersioningException {
        Store store = Store.get();
        for (Object v : requests.values()) {
            Request r = (Request) v;
            Map.Entry<String, ENOVersioningSemanticRelationType> src = r.source();
            Store.Obj o = src == null ? null : store.obj(src.getKey());
            if (o == null) throw new ENOVersioningException("1", "No version to number from " + r.intents);
            if (checkValidity) {
                Store.PolicyDef p = store.policies.get(o.policy);
                Store.StateDef s = p == null ? null : p.state(o.current);
                if (s != null && !s.revisionable)
                    throw new ENOVersioningException("2", "Version " + o.physicalid + " cannot be revised in state " + o.current);
            }
            r.newVersionCode = store.nextRevision(o.policy, store.last(o).revision);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getAuthorizedSemanticVersionIntent(matrix.db.Context context, Map authorized) {
        Store store = Store.get();
        for (Object e : authorized.entrySet()) {
            Map.Entry<?, List<String>> x = (Map.Entry<?, List<String>>) e;
            Store.Obj o = store.obj(String.valueOf(x.getKey()));
            if (o == null) continue;
            Store.PolicyDef p = store.policies.get(o.policy);
            Store.StateDef s = p == null ? null : p.state(o.current);
            if (s != null && !s.revisionable) continue;
            x.getValue().addAll(s == null || s.intents.isEmpty() ? List.of("E", "S", "F", "D") : s.intents);
            if (store.last(o) != o) x.getValue().add("LAST");
        }
    }

    // ------------------------------------------------------------------ merge, delete, graph
    @Override
    public void merge(matrix.db.Context context, ENOVersioningOptions options, Map requests, List merges, HashMap results) {
        addVersions(context, options, requests);
        Store store = Store.get();
        Map<String, String> newIds = new HashMap<>();
        for (Object k : requests.keySet()) {
            Request r = (Request) requests.get(k);
            if (r.type == 'B' && r.copyFromId != null) newIds.put(r.copyFromId, r.newVersionId);
        }
        for (Object m : merges) {
            Merge g = (Merge) m;
            Store.Obj target = store.obj(newIds.getOrDefault(g.target, g.target));
            for (String[] op : g.ops) {
                switch (op[0]) {
                    case "updateComposee": {
                        Store.Obj a = store.obj(op[1]), b = store.obj(newIds.getOrDefault(op[2], op[2]));
                        if (a != null && b != null) b.attributes.putAll(a.attributes);
                        break;
                    }
                    case "updateRel":
                    case "updateRelReroute": {
                        Store.Rel a = store.rel(op[1]), b = store.rel(op[2]);
                        if (a != null && b != null) b.attributes.putAll(a.attributes);
                        break;
                    }
                    case "deleteComposee": {
                        Store.Obj a = store.obj(op[1]);
                        if (a != null) store.delete(a);
                        break;
                    }
                    case "deleteRel": {
                        Store.Rel a = store.rel(op[1]);
                        if (a != null) store.disconnect(a);
                        break;
                    }
                    case "createRel": {
                        Store.Rel a = store.rel(op[1]);
                        if (a != null && target != null) store.connect(a.type, target, store.obj(a.to)).attributes.putAll(a.attributes);
                        break;
                    }
                    case "createComposee": {
                        Store.Obj a = store.obj(op[1]);
                        if (a != null && target != null)
                            for (Store.Rel r : store.relsTo(a))
                                if (g.source != null && store.obj(r.from) == store.obj(g.source))
                                    store.connect(r.type, target, a).attributes.putAll(r.attributes);
                        break;
                    }
                    default:
                }
            }
            if (results != null && target != null) results.put(g.target, target.physicalid);
        }
    }

    /** Deletes the version (an id, or "branch:" and an id); refused without access, or while a connection from an object that stays points to it. */
    @Override
    public void deleteVersion(matrix.db.Context context, String id, boolean isCID) {
        Store store = Store.get();
        Store.Obj o = store.obj(id.startsWith("branch:") ? id.substring(7) : id);
        if (o == null) throw new IllegalArgumentException("No version " + id);
        if (!standin.Select.hasAccess(context, o, "delete")) throw new IllegalStateException("No delete access to version " + o.type + " " + o.name + " " + o.revision);
        for (Store.Rel r : store.relsTo(o))
            if (!r.from.equals(o.id))
                throw new IllegalStateException("Version " + o.type + " " + o.name + " " + o.revision + " is still used by " + store.obj(r.from).name);
        store.delete(o);
    }

    @Override
    public List getGraph(matrix.db.Context context, String id) {
        Store store = Store.get();
        List<ENOVersioningVersion> graph = new ArrayList<>();
        Store.Obj o = store.obj(id);
        if (o == null) return graph;
        Store.Obj prev = null;
        for (Store.Obj v : store.revisions(o)) {
            List<ENOVersioningAncestor> primary = new ArrayList<>(), minor = new ArrayList<>();
            if (!v.ancestors.isEmpty()) {
                for (Map.Entry<String, String> a : v.ancestors.entrySet()) {
                    ENOVersioningSemanticRelationType t = ENOVersioningSemanticRelationType.convertStringToSemanticVersionType(a.getValue());
                    (t == ENOVersioningSemanticRelationType.MINOR ? minor : primary).add(new ENOVersioningAncestor(a.getKey(), t));
                }
            } else if (prev != null) {
                (v.minorOrder > 0 ? minor : primary).add(new ENOVersioningAncestor(prev.physicalid,
                        v.minorOrder > 0 ? ENOVersioningSemanticRelationType.MINOR : ENOVersioningSemanticRelationType.EVOLUTION));
            }
            graph.add(new ENOVersioningVersion(v.physicalid, v.revision, v.current, primary, minor));
            prev = v;
        }
        return graph;
    }

    @Override
    public boolean sameFamily(matrix.db.Context context, String id1, String id2) {
        Store store = Store.get();
        Store.Obj a = store.obj(id1), b = store.obj(id2);
        return a != null && b != null && a.type.equals(b.type) && a.name.equals(b.name);
    }
}
