package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.INode;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.IRelatedNode;
import com.lanvebex.lifecycle.extensibility.IRelatedObjectsProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.relatedObjects;
import com.lanvebex.rest.service.response.RelatedObjectsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.db.Context;

public class RelatedObjectsService {

	public static RelatedObjectsResponse GetRelatedObjects(Context c, relatedObjects payload)
			throws MissingRootException {
		return GetRelatedObjects(SvcContainer.create(c), payload);
	}

	/**
	 * Returns a stateful filter that keeps only the first element seen for each key, so each
	 * stream needs its own call. ConcurrentHashMap rejects null keys, so a null key throws.
	 */
	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
		ConcurrentHashMap<Object, Boolean> seen = new ConcurrentHashMap<>();
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	public static RelatedObjectsResponse GetRelatedObjects(SvcContainer c, relatedObjects payload)
			throws MissingRootException {
		// quickly return if no ids
		if (payload.ids.length == 0)
			return new RelatedObjectsResponse(42);

		// resolve data provider
		Optional<IRelatedObjectsProvider> provOptional = Loader.getInstance()
				.getRelatedObjectsProvider(UUID.fromString(payload.getRelatedObjectsUUID));
		if (provOptional.isEmpty())
			return new RelatedObjectsResponse(43);
		var prov = provOptional.get();

		// get related objects
		var ctx = c.resolve(IContext.class);
		// Results from all ids are merged. A pid returned for several ids is kept once, from the
		// earliest id in payload order.
		List<IRelatedNode> nodes = Arrays.stream(payload.ids).flatMap(id -> prov.get(ctx.get(), id, null).stream())
				// filter for unique nodes by pid
				.filter(distinctByKey(IRelatedNode::getPid)).collect(Collectors.toList());

		// if we don't have to expand, return
		if (!payload.expand) {
			return new RelatedObjectsResponse(nodes);
		}

		// otherwise, expand each node and return
		Router router = new Router(c);
		var expandNodes = getExpandNodes(router, nodes, OperationType.Duplicate);

		// foreach provider
		List<IExpandNode> expandedNodes = new ArrayList<IExpandNode>();
		// HashMap iteration order is unspecified. The order of expanded nodes, and which duplicate
		// survives the pid filter below, therefore depends on it.
		for (var types : expandNodes.entrySet()) {

			// resolve the provider
			Optional<IExpandProvider> expandProviderOptional = Optional.empty();
			// Nodes grouped under the no-expand id are never expanded. They are not returned by
			// this path either.
			if (!types.getKey().equals(noExpandProviderId)) {
				expandProviderOptional = (Optional<IExpandProvider>) Loader.getInstance()
						.getExpandProvider(types.getKey());
			}

			// if it's a provider we can't handle, skip it
			if (expandProviderOptional.isEmpty())
				continue;
			var expandProv = expandProviderOptional.get();

			// for each node in the list, try to expand it
			for (var node : types.getValue()) {
				// Each node is expanded alone, with default options and an empty starting node
				// list.
				var expand = expandProv.expand(ctx.get(), Arrays.asList(new String[] { node.getPid() }),
						new ExpandOptions(), null, new ArrayList<INode>());
				expandedNodes.addAll(expand.nodes);
			}
		}
		// filter out non-object nodes and non roots and return
		expandedNodes = expandedNodes.stream()
				// filter for object nodes
				.filter(n -> n.getType().equals(ExpandNodeType.Object))
				// filter for expanded roots
				.filter(IExpandNode::isRoot)
				// filter for unique nodes by pid
				.filter(distinctByKey(INode::getPid))
				// collect them
				.collect(Collectors.toList());

		var expandResponse = ExpandResponse.fromResult(expandedNodes, nodes);

		return new RelatedObjectsResponse(expandResponse);
	}

	private final static UUID noExpandProviderId = UUID.fromString("13144daf-1753-4346-a444-eb5c72a7fb3b");

	/**
	 * Groups nodes by the expand provider id of their operation provider for the given operation
	 * type. The result always contains the no-expand key, even if its list is empty.
	 */
	private static Map<UUID, List<IRelatedNode>> getExpandNodes(Router router, List<IRelatedNode> nodes,
			OperationType type) {

		Map<UUID, List<IRelatedNode>> out = new HashMap<>();
		out.put(noExpandProviderId, new ArrayList<>());

		for (var iNode : nodes) {
			Optional<IOperationProvider> provOptional = router.getProvider(EnoviaID.parse(iNode.getPid()));
			// Nodes with no routed operation provider are dropped, not placed in the no-expand
			// list.
			if (provOptional.isEmpty())
				continue;
			var prov = provOptional.get();
			var caps = prov.getCapabilites(type);

			// if capability set has an expand capability
			var hasExpandCapability = Arrays.stream(caps).filter(c -> c.equals(CapabilityConstant.Expand)).findFirst();

			// get expand providerId
			var provId = prov.getProviderId(type, ProviderConstants.Expand);

			List<IRelatedNode> bucket = null;
			// A node needs both the Expand capability and an expand provider id. Otherwise it
			// falls back to the no-expand list.
			if (hasExpandCapability.isPresent() && provId.isPresent()) {
				// if out has a node under this provider
				if (out.containsKey(provId.get())) {
					// reuse that list
					bucket = out.get(provId.get());
				} else {
					// else create a new list
					bucket = new ArrayList<>();
					out.put(provId.get(), bucket);
				}
				bucket.add(iNode);
			} else {
				out.get(noExpandProviderId).add(iNode);
			}
		}

		return out;
	}
}
