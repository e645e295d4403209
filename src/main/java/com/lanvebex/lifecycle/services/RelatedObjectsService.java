/*
 * Looks up the objects related to each requested id through a provider chosen by UUID, removes
 * duplicate physical ids, and returns them, or with expansion turned on returns the root objects
 * found by expanding them. For expansion, getExpandNodes groups the roots by the expand provider
 * their operation provider declares. Each group is then expanded one node at a time, and the
 * results are filtered to root objects of Object type. The service container supplies the request
 * context that every provider call receives.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.INode;
import com.lanvebex.lifecycle.extensibility.IRelatedNode;
import com.lanvebex.lifecycle.extensibility.IRelatedObjectsProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ServiceLocator;
import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.relatedObjects;
import com.lanvebex.rest.service.response.RelatedObjectsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.db.Context;

public class RelatedObjectsService {

    public static RelatedObjectsResponse GetRelatedObjects(Context ctx, relatedObjects def) throws MissingRootException, ExpandException {
        return GetRelatedObjects(SvcContainer.create(ctx), def);
    }

    /**
     * Builds a stateful filter that passes only the first element seen for each key. putIfAbsent
     * returns null only when the key is new, so for pids A, B, A the filter yields true, true,
     * false. The seen map belongs to one predicate, so each stream needs a fresh call.
     * ConcurrentHashMap rejects null keys, so a null pid throws NullPointerException.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> idExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(idExtractor.apply(t), Boolean.TRUE) == null;
    }

    public static RelatedObjectsResponse GetRelatedObjects(SvcContainer container, relatedObjects def) throws MissingRootException, ExpandException {
        // With no ids the method returns at once with the code 42, before any provider lookup.
        if (def.ids.length == 0) {
            return new RelatedObjectsResponse(42);
        }

        // find provider
        Loader loader = Loader.getInstance();
        // UUID.fromString throws IllegalArgumentException on a malformed UUID string. An id that
        // parses but matches no loaded provider returns code 43.
        Optional<IRelatedObjectsProvider> providerReference = loader.getRelatedObjectsProvider(UUID.fromString(def.getRelatedObjectsUUID));
        if (!providerReference.isPresent()) {
            return new RelatedObjectsResponse(43);
        }

        IContext request = container.resolve(IContext.class);
        Collection<IRelatedNode> lx = new ArrayList<>();
        for (int i = 0; i < def.ids.length; i++) {
            // Results from each id are added to one list in id order. The same node can appear
            // under several ids until the next step removes the copies.
            lx.addAll(providerReference.get().get(request.get(), def.ids[i], null));
        }

        // Keeps the first node for each physical id, so the order of the ids decides which copy
        // stays.
        List<IRelatedNode> roots = lx.stream().filter(distinctByKey(INode::getPid)).collect(Collectors.toList());

        if (!def.expand) {
            return new RelatedObjectsResponse(roots);
        } else {
            Router router = new Router(container);
            // Groups the roots by expand provider id. Nodes in the noExpandProviderId bucket are
            // skipped because expandProvider stays empty for that key.
            Map<UUID, List<IRelatedNode>> map = getExpandNodes(request, router, roots, OperationType.Duplicate);
            List<IExpandNode> nodes = new ArrayList<>();
            for (Map.Entry<UUID, List<IRelatedNode>> entry : map.entrySet()) {
                Optional<IExpandProvider> expandProvider = Optional.empty();
                if (!entry.getKey().equals(noExpandProviderId)) {
                    expandProvider = Loader.getInstance().getExpandProvider(entry.getKey());
                }
                if (!expandProvider.isPresent()) {
                    continue;
                }
                for (IRelatedNode node : entry.getValue()) {
                    ExpandOptions options = new ExpandOptions();
                    // Each node is expanded alone with default options, so a node reached from two
                    // roots appears twice in nodes until the filter below.
                    ExpandResult expand = expandProvider.get().expand(request.get(), Arrays.asList(node.getPid()), options, null, new ArrayList<>());
                    nodes.addAll(expand.nodes);
                }
            }
            // Only Object-type nodes that are roots are kept, deduplicated by pid, and the
            // response is built from these plus the original roots.
            List<IExpandNode> objects = nodes.stream().filter((n)-> n.getType().equals(ExpandNodeType.Object)).filter(IExpandNode::isRoot).filter(distinctByKey(INode::getPid)).collect(Collectors.toList());
            return new RelatedObjectsResponse(ExpandResponse.fromResult(objects, roots));
        }
    }

	/**
	 * Fixed key for the bucket of nodes whose provider lacks Expand support. The map is seeded
	 * with it so the else branch can add to it without a check.
	 */
	private static final UUID noExpandProviderId = UUID.fromString("13144daf-1753-4346-a444-eb5c72a7fb3b");

	/**
	 * Routes each node by its parsed pid. A node with no routed provider goes into no bucket and
	 * is never expanded. A node is grouped under the Expand provider id only when its capabilities
	 * include Expand and that id is present. For example, if A qualifies under id X and B lacks
	 * Expand, the map becomes {noExpand:[B], X:[A]}.
	 */
	private static Map<java.util.UUID, List<IRelatedNode>> getExpandNodes(IContext c, Router router, List<IRelatedNode> nodes,
			OperationType operationType) {
		Map<java.util.UUID, List<IRelatedNode>> map = new HashMap<>();
		map.put(noExpandProviderId, new ArrayList<>());
		for (IRelatedNode node : nodes) {
			Optional<OperationProvider> provider = router.getProvider(EnoviaID.parse(node.getPid()));
			if (provider.isPresent()) {
				Set<String> pids = new HashSet<String>();
				pids.add(node.getPid());
				// A cloned container gives each node its own service locator, resolved with
				// ServiceLocator::new.
				ServiceLocator serviceLocator = Container.getInstance().clone().resolve(IServiceLocator.class,
						ServiceLocator::new);
				Optional<UUID> expandUuid = Arrays
						.stream(provider.get().getCapabilites(c.get(), operationType, pids, serviceLocator))
						.filter((x) -> x.equals(CapabilityConstant.Expand)).findFirst();

				Optional<UUID> expandProviderId = provider.get().getProviderId(operationType,
						ProviderConstants.Expand);

				if (expandUuid.isPresent() && expandProviderId.isPresent()) {
					List<IRelatedNode> list;
					if (map.containsKey(expandProviderId.get())) {
						list = map.get(expandProviderId.get());
					} else {
						list = new ArrayList<>();
						map.put(expandProviderId.get(), list);
					}
					list.add(node);
				} else {
					map.get(noExpandProviderId).add(node);
				}
			}
		}
		return map;
	}
}
