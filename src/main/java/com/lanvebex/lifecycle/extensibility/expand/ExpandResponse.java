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
 * Builds the results JSON by hand: one attribute object per distinct pid, then one path per
 * root-to-leaf branch, then a single icon object.
 */
public class ExpandResponse {

	static class ExpandNodePathBuilder {
		class ExpandNodePath {
			Vector<Long> pathVec = new Vector<>();

			/**
			 * Copies the path so that sibling branches don't append to the same vector.
			 */
			public ExpandNodePath clone() {
				ExpandNodePath nodePath = new ExpandNodePath();

				for(Long did: pathVec) {
					nodePath.add(did);
				}
				return nodePath;
			}

			public void add(Long did) {
				pathVec.add(did);
			}

			public String toJson() {
				StringBuilder jsonBuilder = new StringBuilder();
				jsonBuilder.append("[");
				boolean isFirst = true;
				for(Long did: pathVec) {
					if (isFirst) {
						isFirst = false;
					} else {
						jsonBuilder.append(",");
					}
					jsonBuilder.append(String.valueOf(did));
				}
				jsonBuilder.append("]");
				return jsonBuilder.toString();
			}

		}
		private List<ExpandNodePath> paths = new ArrayList<>();

		public List<ExpandNodePath> build(IExpandNode rootNode, Map<String,Long> did2Index) throws ExpandException {
			process(null, rootNode, did2Index, null, null);
			return paths;
		}

		/**
		 * Depth-first walk. Each branch that ends at a node with no children becomes one path of
		 * dids. Example: root A with children B and C, with dids 1, 2 and 3, gives [1,2] and
		 * [1,3]. getChildren() must not return null here.
		 */
		private void process(ExpandNodePath path, IExpandNode node, Map<String,Long> did2Index, Set<String> visitedNodes, IExpandNode parent) throws ExpandException {
			if (path == null) {
				path = new ExpandNodePath();
			}

			if (node == null)
				return;

			if (visitedNodes == null) {
				visitedNodes = new HashSet<>();
			}
			String did = node.getPid();

			// visitedNodes holds only the ancestors on this branch, because each child gets its
			// own copy. A pid reached by two branches is fine; only a pid repeated on one branch
			// throws 212.
			if (visitedNodes.contains(did)) {
				// duplicate exist in this path of the tree
				throw new ExpandException(212, String.format("Cycle detected processing '%s' as child to '%s'", did, parent.getPid()));
			} else {
				visitedNodes.add(did);
			}
			// The node may not have been indexed so we don't assume it will be added finding the physical id in the index array
			if (!did2Index.containsKey(did)) {
				// The branch stops here without recording a path, and the descendants of this node
				// are dropped with it.
				return;
			}
			path.add(did2Index.get(did));

			List<? extends IExpandNode> children = node.getChildren();

			// No more children in branch
			if (children.isEmpty()) {

				paths.add(path);
			}

			for (IExpandNode child: children) {
				process(path.clone(), child, did2Index, new HashSet<String>(visitedNodes), node);
			}
		}

		public ExpandNodePath createExpandNodePath(Long index) {
			ExpandNodePath path = new ExpandNodePath();
			path.add(index);
			return path;
		}
	}

	/**
	 * Generates from the node list an internal String representation
	 *
	 * @param nodes
	 * @return
	 * @throws MissingRootException
	 * @throws ExpandException
	 */
	public static String fromResult(List<? extends INode> nodes) throws MissingRootException, ExpandException {
		return fromResultAsJSON(nodes).toString();
	}

	/**
	 * Returns JSON in String format
	 * @param nodes
	 * @param extraNodes
	 * @return
	 * @throws MissingRootException
	 * @throws ExpandException
	 */
	public static String fromResult(List<? extends INode> nodes, List<? extends INode> extraNodes) throws MissingRootException, ExpandException  {
		return fromResultAsJSON(nodes, extraNodes).toString();
	}
	/**
	 * Returns JSON representation in String format
	 * @param nodes
	 * @return
	 * @throws MissingRootException
	 * @throws ExpandException
	 */
	public static String fromResultAsJSON(List<? extends INode> nodes) throws MissingRootException, ExpandException   {
		return fromResultAsJSON(nodes,null);
	}

	/**
	 * Returns JSON format
	 * @param nodes
	 * @param extraNodes
	 * @return
	 * @throws MissingRootException
	 * @throws ExpandException
	 */
	public static String fromResultAsJSON(List<? extends INode> nodes, List<? extends INode> extraNodes) throws MissingRootException, ExpandException  {
		// results is the results wrapper
		StringBuilder resultsJsonEnvelope = new StringBuilder();
		resultsJsonEnvelope.append("{\"results\":[");

		Map<String,Long> did2Index = new HashMap<>();
		// dids start at 1 and follow the flattened order.
		AtomicLong did = new AtomicLong(1);
		Map<String, IconData> icons = new HashMap<>();

		// First flatten and resolve any possible duplicates in returned data
		List<INode> flatNodes = new ArrayList<>();
		// Flattening first gives each pid one entry. The first occurrence in depth-first order
		// wins.
		HashSet<String> seen = new HashSet<String>();
		for(INode n: nodes)
			flattenDistinct(n, flatNodes, seen);

		// Now add extra nodes that are not already present
		if (extraNodes!= null) {
			flatNodes.addAll(extraNodes.stream().filter(e -> !seen.contains(e.getPid())).collect(Collectors.toList()));
		}

		// Add to values
		for(INode n: flatNodes) {

			StringBuilder xmlSubTree = new StringBuilder();
			xmlSubTree.append("{\"attributes\":[");

			IExpandNode expand = null;
			if (n instanceof IExpandNode) {
				expand =  (IExpandNode)n;
			}
			String thumbnail = "";
			String icon = "";
			String pid = n.getPid();
			// Add the did by physical id if not already added
			if (!did2Index.containsKey(pid)) {
				// Keeps the first did when extraNodes repeats a pid.
				did2Index.put(pid, did.getAndIncrement());
			}
			String idx = Long.toString(did2Index.get(pid));
			// did
			xmlSubTree.append("{\"name\":\"did\","
					+ "\"value\":\"").append(idx).append("\"}");
			// physicalid
			xmlSubTree.append(",{\"name\":\"physicalid\","
					+ "\"value\":\"").append(pid).append("\"}");

			// expand::providerUUID
			if (expand != null) { // Only populate expand::providerUUID for expand nodes
				// The same fixed provider value is written for every expand node.
				xmlSubTree.append(",{\"name\":\"expand::providerUUID\","
						+ "\"value\":\"").append("00000000-0008-0000-0000-000000000000").append("\"}");
			}

			// Go through attributes
			List<? extends IAttributeKV> attrs = n.getAttributes();

			for (IAttributeKV kv: attrs) {
				String key = kv.getKey();
				String value = kv.getValue();

				// icon and thumbnail_2d go into the icon object instead of the attributes. did and
				// physicalid are skipped because they were already written above.
				if (key.equals("icon")) {
					icon = value;
				}
				else if (key.equals("thumbnail_2d")) {
					thumbnail = value;
				} else if (key.equals("did") || key.equals("physicalid")) {
					// since we added the did and physical id we can just skip these values here
				} else {
					xmlSubTree.append(",{\"name\":\"").append(key).append("\",")
					.append("\"value\":\"").append(jsonEscape(value)).append("\"}");
				}
			}
			// Nodes sharing an icon string share one entry listing all their dids. The thumbnail
			// kept is the one from the last such node. Example: dids 2 and 5 with icon X give one
			// entry, did ["2","5"], with the thumbnail from did 5.
			if (!StringUtil.isNullOrEmpty(icon)) { // Document can have empty icon
				IconData iconRefs = null;
				if (!icons.containsKey(icon)) {
					iconRefs = new IconData();
					icons.put(icon, iconRefs);
				} else {
					iconRefs = icons.get(icon);
				}
				iconRefs.thumbnail = thumbnail;
				iconRefs.icon = icon;
				iconRefs.docIds.add(idx);

			}

			// Now for expand add the capabilities and default actions only on expand nodes that are objects
			if (expand != null && expand.getType() == ExpandNodeType.Object) {
				// expand::capabilities
				xmlSubTree.append(",{\"name\":\"").append("expand::capabilities").append("\",").append("\"value\":[");
				// Only Object expand nodes get capabilities. An empty list is written as []. The
				// default action is written as an unquoted number.
				boolean isFirst = true;
				for(int cap: n.getCapabilites()) {
					if (isFirst) {
						isFirst = false;
					} else {
						xmlSubTree.append(",");
					}
					xmlSubTree.append(String.valueOf(cap));
				}

				xmlSubTree.append("]}");

				// expand::defaultAction
				Optional<Integer> defAction = n.getDefaultAction();
				if (defAction.isPresent()) {
					xmlSubTree.append(",{\"name\":\"").append("expand::defaultAction").append("\",").append("\"value\":").append(defAction.get()).append("}");
				}
			}
			// Every node and path entry ends with a comma. The icon object is always appended
			// last, so the results array never ends on a comma.
			xmlSubTree.append("]},");
			resultsJsonEnvelope.append(xmlSubTree);
		}
		// Build paths
		Set<ExpandNodePathBuilder.ExpandNodePath> paths = new HashSet<>();
		// Only root expand nodes start paths. ExpandNodePath keeps Object identity, so equal paths
		// from two roots are both written, in HashSet order.
		flatNodes.stream().filter(IExpandNode.class::isInstance)
			.map(f->(IExpandNode)f)
			.filter(g->g.isRoot())
			.forEach(h->{
				
				ExpandNodePathBuilder builder = new ExpandNodePathBuilder();
				
				try {
					// A cycle error leaves fromResultAsJSON as a RuntimeException, not as an
					// ExpandException.
					paths.addAll(builder.build(h, did2Index));
				} catch (ExpandException e) {
					// Lambdas cannot throw checked exceptions so convert to runtime
					throw new RuntimeException(e);
				}
			});

		// Thrown only when there is at least one expand node and no path. A list of plain INodes
		// needs no root.
		if (paths.isEmpty()) {
			// In case no roots were returned and there's an expand node
			if (flatNodes.stream().filter(IExpandNode.class::isInstance).findFirst().isPresent())
				throw new MissingRootException();
		}

		if (extraNodes != null) {
			paths.addAll(extraNodes.stream().map(e-> {
				ExpandNodePathBuilder pathsBuilder = new ExpandNodePathBuilder();
				// Each extra node gets a one-element path holding its own did. It is always
				// indexed, because its pid was either added above or already in the tree.
				return pathsBuilder.createExpandNodePath(did2Index.get(e.getPid()));
			} ).collect(Collectors.toList()));
		}
		// Now add paths

		for(ExpandNodePathBuilder.ExpandNodePath p: paths) {
			resultsJsonEnvelope.append("{\"path\":").append(p.toJson()).append("},");
		}
		// Add the icons
		createIconJson(resultsJsonEnvelope, icons);

		resultsJsonEnvelope.append("]}");

		return resultsJsonEnvelope.toString();
	}

	private static String jsonEscape(String text) {
		// escape order is important here
		return text.replace("\\", "\\\\")
				.replace("/", "\\/")
				.replace("\"","\\\"")
				.replace("\\'","\\'")
				.replace("\b","\\b")
				.replace("\f", "\\f")
				.replace("\t","\\t")
				.replace("\r","\\r")
				.replace("\n","\\n");
	}


	/**
	 * Icon entries follow HashMap order. Each entry lists its dids as strings.
	 */
	private static void createIconJson(StringBuilder sb, Map<String,IconData> icons) {
		// Add the icons
		sb.append("{\"icon__default_thumbnail_2d\":[");
		boolean isFirst1 = true;
		for(Map.Entry<String,IconData> icon: icons.entrySet()) {
			if (isFirst1) {
				isFirst1 = false;
			} else {
				sb.append(",");
			}
			sb.append("{\"did\":[");
			boolean isFirst2 = true;
			for(String ic: icon.getValue().docIds) {
				if (isFirst2) {
					isFirst2 = false;
				} else {
					sb.append(",");
				}
				sb.append("\"").append(ic).append("\"");
			}
			sb.append("],");
			sb.append("\"icon\":\"").append(jsonEscape(icon.getValue().icon)).append("\",");
			sb.append("\"thumbnail_2d\":\"").append(jsonEscape(icon.getValue().thumbnail)).append("\"");
			sb.append("}");
		}
		sb.append("]}");
	}

	/**
	 * Preorder. A pid already seen is skipped together with its children, so a later node with the
	 * same pid has its children left unvisited.
	 */
	private static void flattenDistinct(INode parent, List<INode> flat, Set<String> seen)  {
		String pid = parent.getPid();
		if (seen.contains(pid))
			return;
		seen.add(pid);
		flat.add(parent);

		if (parent instanceof IExpandNode) {
			for(INode n: ((IExpandNode)parent).getChildren()) {
				flattenDistinct(n, flat, seen);
			}
		}
	}
}
