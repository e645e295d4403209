/*
 * Builds the expand response as a hand-written JSON string from result nodes and optional selected
 * relation nodes. fromResultAsJSON first flattens each input tree into a list of distinct pids and
 * numbers each pid with a did starting at 1. It then writes one attributes entry per node. Next it
 * walks every root IExpandNode with ExpandNodePathBuilder to emit one did path per leaf, and adds
 * a one-element path for each selected relation node. It closes with a single object that groups
 * dids by icon; the fromResult overloads return the same string.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.INode;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Json response builder for Expand. The response holds one entry of attributes
 * per distinct node, then the paths from the root nodes down to the leaves, then
 * the icon and thumbnail data.
 */
public class ExpandResponse {

    /**
     * Turns a tree into its root-to-leaf paths of dids; each instance collects into its own paths
     * list, so every root gets a fresh builder.
     */
    static class ExpandNodePathBuilder {
        class ExpandNodePath {
            Vector<Long> pathVec = new Vector<>();

            /**
             * Copies the ids into a new path so each child branch extends its own vector instead
             * of the parent's.
             */
            @Override
            public ExpandNodePath clone() {
                ExpandNodePath r = new ExpandNodePath();
                for (Long v : pathVec) {
                    r.add(v);
                }
                return r;
            }

            public void add(Long elt) {
                pathVec.add(elt);
            }

            public String toJson() {
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                boolean isFirst = true;
                for (Long v : pathVec) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(",");
                    }
                    sb.append(String.valueOf(v));
                }
                sb.append("]");
                return sb.toString();
            }
        }

        private List<ExpandNodePath> paths = new ArrayList<>();

        public List<ExpandNodePath> build(IExpandNode rootNode, Map<String, Long> pidToId) {
            process(null, rootNode, pidToId);
            return paths;
        }

        /**
         * Appends the node's did to the path, records the path when the node has no children, and
         * recurses into each child with a copy. For root A (did 1) with children B (2) and C (3),
         * the result is [1,2] and [1,3]. A null node, or one whose pid has no did, ends that
         * branch without recording a path.
         */
        private void process(ExpandNodePath parent,
                IExpandNode root, Map<String, Long> pidToId) {
            if (parent == null) {
                parent = new ExpandNodePath();
            }
            if (root == null) {
                return;
            }
            if (!pidToId.containsKey(root.getPid())) {
                return;
            }
            parent.add(pidToId.get(root.getPid()));
            if (root.getChildren().isEmpty()) {
                paths.add(parent);
            }
            for (IExpandNode child : root.getChildren()) {
                process(parent.clone(), child, pidToId);
            }
        }

        /**
         * Builds a path of the single did, used for selected relation nodes that sit outside the
         * tree.
         */
        public ExpandNodePath createExpandNodePath(Long did) {
            ExpandNodePath n = new ExpandNodePath();
            n.add(did);
            return n;
        }
    }

    public static String fromResult(List<? extends INode> nodes)
            throws MissingRootException {
        return fromResultAsJSON(nodes).toString();
    }

    /**
     * 
     * @param nodes            the nodes of the expand request
     * @param relSelectedNodes all the rel node that the used selected
     * @return the JSON response
     * @throws MissingRootException
     */
    public static String fromResult(List<? extends INode> nodes, List<? extends INode> relSelectedNodes)
            throws MissingRootException {
        return fromResultAsJSON(nodes, relSelectedNodes).toString();
    }

    public static String fromResultAsJSON(List<? extends INode> nodes)
            throws MissingRootException {
        return fromResultAsJSON(nodes, null);
    }

    /**
     * Throws MissingRootException when at least one input is an IExpandNode but no path could be
     * built from the roots; a list with no IExpandNode at all passes.
     */
    public static String fromResultAsJSON(List<? extends INode> nodes, List<? extends INode> relSelectedNodes)
            throws MissingRootException {
        StringBuilder sb = new StringBuilder();

        sb.append("{\"results\":[");
        Map<String, Long> pidToDid = new HashMap<>();
        AtomicLong counter = new AtomicLong(1);
        Map<String, IconData> icons = new HashMap<>();

        List<INode> fullNodeList = new ArrayList<>();
        HashSet<String> pidSet = new HashSet<>();
        // Depth-first flattening: each pid enters fullNodeList once, at its first occurrence, so a
        // node reached under two parents gets one attributes entry.
        for (INode child : nodes) {
            flattenDistinct(child, fullNodeList, pidSet);
        }
        // Selected relation nodes are appended unless their pid already came from the trees; two
        // of them with the same pid are both kept but share one did.
        if(relSelectedNodes != null) {
            fullNodeList.addAll(relSelectedNodes.stream().filter(n -> !pidSet.contains(n.getPid())).collect(Collectors.toList()));
        }
        for (INode node : fullNodeList) {
            sb.append("{\"attributes\":[");
            IExpandNode expandNode = null;
            if (node instanceof IExpandNode) {
                expandNode = (IExpandNode) node;
            }
            String resourceId = "";

            String pid = node.getPid();
            // The first sighting of a pid takes the next counter value, so dids follow list order:
            // 1, 2, 3 and so on.
            if (!pidToDid.containsKey(pid)) {
                pidToDid.put(pid, counter.getAndIncrement());
            }
            String did = Long.toString(pidToDid.get(pid));

            sb.append("{\"name\":\"did\",").append("\"value\":\"").append(did).append("\"}");
            sb.append(",{\"name\":\"resourceid\",").append("\"value\":\"").append(pid).append("\"}");
            if(expandNode != null) {
                sb.append(",{\"name\":\"expand::providerUUID\",").append("\"value\":\"").append("00000000-0008-0000-0000-000000000000") .append("\"}");
            }

            String icon = "";
            String thumbnail = "";
            // icon and thumbnail_2d are held back for the icon section, and a did attribute is
            // skipped so it cannot clash with the generated one. Every other pair is written with
            // its value escaped.
            for (IAttributeKV item : node.getAttributes()) {
                String key = item.getKey();
                String value = item.getValue();
                if (key.equals("icon")) {
                    icon = value;
                } else if (key.equals("thumbnail_2d")) {
                    thumbnail = value;
                } else if (key.equals("did")) {
                    // pass did
                } else {
                    sb.append(",{\"name\":\"").append(key).append("\",").append("\"value\":\"")
                            .append(jsonEscape(value)).append("\"}");
                }
            }

            // Nodes that share an icon value share one IconData, which collects their dids; each
            // such node overwrites its thumbnail, so the last one sets it.
            if (!StringUtil.isNullOrEmpty(icon)) {
                IconData defaultIcon = null;
                if (!icons.containsKey(icon)) {
                    defaultIcon = new IconData();
                    icons.put(icon, defaultIcon);
                } else {
                    defaultIcon = icons.get(icon);
                }
                defaultIcon.thumbnail = thumbnail;
                defaultIcon.icon = icon;
                defaultIcon.docIds.add(did);
            }
            // Capabilities and the default action are written only for IExpandNode results of type
            // Object; the capabilities print as a JSON array such as [1,4].
            if (expandNode != null && expandNode.getType() == ExpandNodeType.Object) {
                sb.append(",{\"name\":\"").append("expand::capabilities").append("\",").append("\"value\":");
                sb.append("[");
                List<Integer> capabilities = node.getCapabilites();
                boolean isFirst = true;
                for (int c : capabilities) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(",");
                    }
                    sb.append(String.valueOf(c));
                }
                sb.append("]");
                sb.append("}");
                Optional<Integer> defaultAction = node.getDefaultAction();

                if (defaultAction.isPresent()) {
                    sb.append(",{\"name\":\"").append("expand::defaultAction").append("\",").append("\"value\":");
                    sb.append(defaultAction.get());
                    sb.append("}");
                }
            }

            // Each entry ends with a comma; the icon object written last closes the array without
            // a trailing comma.
            sb.append("]},");
        }

        Set<ExpandNodePathBuilder.ExpandNodePath> paths = new HashSet<>();

        // Only IExpandNode roots seed paths, and the pidToDid map built above supplies the
        // numbers.
        fullNodeList
                .stream()
                .filter((n) -> {
                    return n instanceof IExpandNode;
                })
                .map(n -> {
                    return ((IExpandNode) n);
                })
                .filter(IExpandNode::isRoot)
                .forEach((r) -> {
                    paths.addAll(new ExpandNodePathBuilder().build(r, pidToDid));
                });
        if (paths.isEmpty() && fullNodeList
                .stream()
                .filter((n) -> {
                    return n instanceof IExpandNode;
                })
                .findFirst().isPresent()) {
            throw new MissingRootException();
        }

        // Added after the root check, so these single-did paths do not count toward avoiding
        // MissingRootException.
        if(relSelectedNodes != null) {
            paths.addAll(
                relSelectedNodes
                    .stream()
                    .map(n -> {
                        ExpandNodePathBuilder n1 = new ExpandNodePathBuilder();
                        return n1.createExpandNodePath(pidToDid.get(n.getPid()));
                    }
                ).collect(Collectors.toList())
            );
        }
        for (ExpandNodePathBuilder.ExpandNodePath n : paths) {
            sb.append("{\"path\":").append(n.toJson()).append("},");
        }
        createIconJson(sb, icons);

        sb.append("]}");

        return sb.toString();
    }

    /**
     * Escapes the backslash first, so the backslashes added by later replacements are not doubled;
     * the forward slash is escaped as well.
     */
    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\"").replace("\\\'", "\\\'").replace("\b", "\\b")
                .replace("\f", "\\f").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Writes one object whose array holds an entry per distinct icon, with its dids as strings;
     * entry order follows the hash map.
     */
    private static void createIconJson(StringBuilder sb, Map<String, IconData> icons) {
        sb.append("{\"icon__default_thumbnail_2d\":[");
        boolean isFirst = true;
        for (Map.Entry<String, IconData> entry : icons.entrySet()) {
            if  ((isFirst == true)) {
                isFirst = false;
            } else {
                sb.append(",");
            }

            sb.append("{");
            sb.append("\"did\":[");
            boolean isFirstDid = true;
            for (String id : entry.getValue().docIds) {
                if ((isFirstDid == true)) {
                    isFirstDid = false;
                } else {
                    sb.append(",");
                }
                sb.append("\"").append(id).append("\"");
            }
            sb.append("],");
            sb.append("\"icon\":\"").append(jsonEscape(entry.getValue().icon)).append("\",");
            sb.append("\"thumbnail_2d\":\"").append(jsonEscape(entry.getValue().thumbnail)).append("\"");
            sb.append("}");
        }

        sb.append("]}");
    }

    /**
     * The set is shared across all calls, so the first visit to a pid wins. Later visits are
     * skipped together with their subtrees, which also stops recursion on repeated pids.
     */
    private static void flattenDistinct(INode node, List<INode> nodes, Set<String> set) {
        String pid = node.getPid();
        if (set.contains(pid)) {
            return;
        } else {
            set.add(pid);
        }
        nodes.add(node);
        if (node instanceof IExpandNode) {
            IExpandNode nodeObj = (IExpandNode) node;
            for (INode child : nodeObj.getChildren()) {
                flattenDistinct(child, nodes, set);
            }
        }
    }
}
