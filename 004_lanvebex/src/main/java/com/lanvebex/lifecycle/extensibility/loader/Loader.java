/*
 * Keeps one process-wide registry of extension providers, filled from ServiceLoader, one built-in
 * expand factory and any custom instances. init must run first; getInstance ensures this. init
 * builds, for each operation type, a map from object type to operation providers. getProviders
 * reads that map while walking a type's ancestors. Lookups also write to the per-operation caches
 * and to a set of unsupported operation/type pairs. reload rebuilds all of this state, except the
 * custom instance list, which is kept.
 */
package com.lanvebex.lifecycle.extensibility.loader;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.IRelatedObjectsProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ServiceId;
import com.lanvebex.lifecycle.extensibility.ServiceLocator;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParserService;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandFactory;
import com.lanvebex.lifecycle.services.DefaultEnoviaDerivedTypeInfo;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IEnoviaDerivedTypeInfo;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class Loader {
    private static Loader instance;
    private ILogger logger;

    /**
     * Produces a type-info helper for each context. getProvidersInternal calls it once per
     * hierarchy step. setEnoviaDerivedTypeInfoFactory can replace it.
     */
    @SuppressWarnings("squid:S1444")
    private Function<IContext, IEnoviaDerivedTypeInfo> EnoviaDerivedTypeInfoFactory = (ctx) -> new DefaultEnoviaDerivedTypeInfo(ctx.get());

    private ServiceLoader<IOperationProvider> operationProviderLoader;
    private ServiceLoader<IExpandProviderFactory> expandProviderFactoryLoader;
    private ServiceLoader<IRelatedObjectsProvider> relatedObjectsProviderLoader;

    private List<IOperationProvider> operationProviders = null;
    private List<IExpandProviderFactory> expandFactories = null;
    private List<IRelatedObjectsProvider> relatedObjectsProviders = null;

    /**
     * Holds one ProviderCache per OperationType. init creates every key, so get never returns null
     * for a declared operation type.
     */
    private Map<OperationType, ProviderCache> providerCacheMap = null;
    /**
     * Negative cache of operation/type pairs that yielded no provider. Only init clears it, by
     * recreating it.
     */
    private Set<OpTypeAndType> unsupportedTypes = null;

    /**
     * Not reset by init, so these instances are re-added on every reload.
     */
    private List<Object> customProviders = new ArrayList<>();

	private Loader() {
	}

	private void init() {
        // Resolves the logger from a clone of the shared container, with Logger::new passed as the
        // factory argument.
        logger = Container.getInstance().clone().resolve(ILogger.class, Logger::new);
        logger.Log(String.format("ExtensibilityLoader: %s initializing", this.getClass().getName()));

        unsupportedTypes = new HashSet<>();

        operationProviders = new ArrayList<>();
        expandFactories = new ArrayList<>();
        relatedObjectsProviders = new ArrayList<>();

        providerCacheMap = new HashMap<>();

        for (OperationType type : OperationType.values()) {
            providerCacheMap.put(type, new ProviderCache());
        }

		operationProviderLoader = ServiceLoader.load(IOperationProvider.class);
		for (IOperationProvider provider : operationProviderLoader) {
            logger.Log(String.format("ExtensibilityLoader - Loaded IOperationProvider: %s", provider.getClass().getName()));
			operationProviders.add(provider);
		}
        expandProviderFactoryLoader = ServiceLoader.load(IExpandProviderFactory.class);
        for (IExpandProviderFactory factory : expandProviderFactoryLoader) {
            logger.Log(String.format("ExtensibilityLoader - Loaded IExpandProviderFactory: %s", factory.getClass().getName()));
            expandFactories.add(factory);
        }
        relatedObjectsProviderLoader = ServiceLoader.load(IRelatedObjectsProvider.class);
        for (IRelatedObjectsProvider provider : relatedObjectsProviderLoader) {
            logger.Log(String.format("ExtensibilityLoader - Loaded IRelatedObjectsProvider: %s", provider.getClass().getName()));
            relatedObjectsProviders.add(provider);
        }

        // Order matters here. The static and custom providers must be in the lists before
        // initProviderCaches indexes operationProviders. Otherwise custom operation providers
        // would be missing from providerMap.
        registerStaticProviders();
        initCustomProviderInstances();
        initProviderCaches();

        initServices();

        logger.Log("ExtensibilityLoader - Init complete");
        logger.Log(String.format("ExtensibilityLoader - Number of IOperationProviders: %d", operationProviders.size()));
        logger.Log(String.format("ExtensibilityLoader - Number of IExpandProviderFactory: %d", expandFactories.size()));
        logger.Log(String.format("ExtensibilityLoader - Number of IRelatedObjectsProvider: %d", relatedObjectsProviders.size()));
    }

	/**
	 * Lazy creation and init both run under the class lock, so concurrent first callers get one
	 * fully initialised instance. Later member calls are not synchronized.
	 */
	public static synchronized Loader getInstance() {
		if (instance == null) {
			instance = new Loader();
			instance.init();
		}
		return instance;
	}

	public List<IOperationProvider> getAllOperationProviders() {
		return this.operationProviders;
	}

	public List<IExpandProviderFactory> getAllExpandProviderFactories() {
		return this.expandFactories;
	}

	public List<IRelatedObjectsProvider> getAllRelatedObjectsProviders() {
		return this.relatedObjectsProviders;
	}

    @Deprecated
    public Optional<IOperationProvider> locateProvider(String type) {
        return operationProviders.stream()
                .filter(ld -> isTypeSupported(ld, type))
                .findFirst();
    }

    public List<OperationProvider> getProviders(IContext ctx, OperationType opType, @SuppressWarnings("squid:S1172") String type) throws MatrixException {
        return getProviders(ctx, opType, type, Optional.empty());
    }

    public List<OperationProvider> getProviders(IContext ctx, OperationType opType, String type, Optional<UUID> expandProviderId) throws MatrixException {
        logger.Log("Locating IOperationProvider(s) type:%s and OperationType:%s", type, opType);
        List<OperationProvider> providers = getProvidersInternal(ctx, opType, type, expandProviderId);

        logger.Log("Locating IOperationProvider(s) for type:\"%s\" and OperationType:%s complete, %d provider(s) found", type, opType, providers.size());
        return providers;
    }

    private List<OperationProvider> getProvidersInternal(IContext ctx, OperationType opType, String type, Optional<UUID> expandProviderId) throws MatrixException {

        // An earlier empty lookup for the same operation and type returns an empty list at once,
        // with no hierarchy walk.
        OpTypeAndType optypeAndType = new OpTypeAndType(opType, type);
        if (unsupportedTypes.contains(optypeAndType)) {
            logger.Log("Unsupported type detected");
            return new ArrayList<>();
        }

        ProviderCache cache = providerCacheMap.get(opType);

        List<OperationProvider> providers = new ArrayList<>();
        String currentType = type;
        boolean stopPropagation = false;
        boolean foundInMap = false;

        // Walk up the type hierarchy until a provider stops propagation or no parent type remains
        while (!StringUtil.isNullOrEmpty(currentType) && !stopPropagation) {

        	if (cache.providerMap.containsKey(currentType)) {
        		final String finalCurrentType = currentType;
        		foundInMap = true;

	            // A provider listed under currentType is kept only if it declares that exact type.
	            // When an expand provider id is given, its capabilities for opType must also
	            // contain that id.
	            List<OperationProvider> lst = cache.providerMap.get(currentType).stream()
                    .filter(provider -> isTypeSupported(provider, finalCurrentType))
                    .filter(provider -> {
                        if (!expandProviderId.isPresent()) {
                            return true;
                        } else {
                            return Arrays.asList(provider.getCapabilites(opType))
                                    .contains(expandProviderId.get());
                        }
                    })
                    .map(provider -> new OperationProvider(provider, finalCurrentType))
                    .collect(Collectors.toList());

	            providers.addAll(lst);
	            // If any provider matched at this level asks to stop propagation for opType, the
	            // walk ends after this level. Providers already collected at this and lower levels
	            // are kept.
	            boolean stopProviderPropagation = lst.stream().filter(provider -> provider.provider.stopPropagation(opType)).findAny().isPresent();
	            if (stopProviderPropagation) {
	            	stopPropagation = true;
	            }

        	}

            // Moves to the parent type, or to null when none exists, which ends the loop.
            Optional<String> temp = EnoviaDerivedTypeInfoFactory.apply(ctx).GetParentType(currentType);
            currentType = temp.isPresent() ? temp.get() : null;

            // Cache the nearest ancestor's providers under the requested type
            if (!foundInMap) {
            	// Only while nothing has matched yet. The requested type is mapped to the same
            	// list object as the first ancestor that has an entry, so later lookups find a key
            	// for it directly. Example: B is requested, B has no entry, and its parent A does.
            	// Then providerMap gets B pointing at A's list.
            	if (cache.providerMap.containsKey(currentType)) {
        	        logger.Log("IOperationProvider for type:%s is:%s", type, currentType);
        	        cache.providerMap.put(type, cache.providerMap.get(currentType));
            	}
            }

        }

        // Results filtered by an expand provider id are not cached as unsupported. Their emptiness
        // depends on that id, not only on the type.
        if (providers.isEmpty() && !expandProviderId.isPresent()) {
            unsupportedTypes.add(optypeAndType);
        }

        // Sorts by provider class name, so the order does not depend on hierarchy level or load
        // order. The sort is stable, so equal names keep collection order, with nearer types
        // first.
        providers.sort((o1, o2) -> (o1.provider.getClass().getName().compareTo(o2.provider.getClass().getName())));

        return providers;
    }

    private static boolean isTypeSupported(IOperationProvider provider, String type) {
        return Arrays.stream(provider.ObjectType())
                .filter(t -> t.equals(type))
                .findFirst()
                .isPresent();
    }

    /**
     * Runs the full lookup, including the ancestor walk, caching and capability filter, then
     * checks for the given provider with equals. A failed lookup therefore also updates the
     * unsupported cache.
     */
    public boolean isTypeSupported(IOperationProvider provider, IContext ctx, OperationType opType, String type,
                                   Optional<UUID> expandProviderId) throws MatrixException {
        return getProvidersInternal(ctx, opType, type, expandProviderId).stream().filter(p -> p.provider.equals(provider)).count() > 0;
    }

    /**
     * Factories with a null id are skipped. The first match in list order wins, and static and
     * custom factories come after the ServiceLoader ones.
     */
    public Optional<IExpandProviderFactory> getExpandProviderFactory(UUID id) {
	    return expandFactories.stream()
                .filter(ed -> ed.getId() != null)
                .filter(ed -> ed.getId().equals(id))
                .findFirst();
    }

    public Optional<IExpandProvider> getExpandProvider(UUID id) {
        Optional<IExpandProviderFactory> factory = getExpandProviderFactory(id);
        if (!factory.isPresent()) return Optional.empty();
        // Each call creates a new provider. It is given the IServiceLocator resolved from a
        // container clone, or a new ServiceLocator from the fallback factory. A null result
        // becomes an empty Optional.
        IExpandProvider result = factory.get()
                .create(Container.getInstance().clone().resolve(IServiceLocator.class, ServiceLocator::new));
        if (result == null) return Optional.empty();
        return Optional.of(result);
    }

    public Optional<IRelatedObjectsProvider> getRelatedObjectsProvider(UUID id) {
	    return relatedObjectsProviders.stream()
                .filter(ed -> ed.getId().equals(id))
                .findFirst();
    }

    /**
     * Adds to the live lists without reloading. Operation providers are also indexed at once.
     * Because the instance is not kept in customProviders, the next reload or init drops it. An
     * object implementing several interfaces is registered only under the first one that matches,
     * in this check order.
     */
    public void registerProviderInstance(Object instance) {
        if (instance instanceof IOperationProvider) {
            operationProviders.add((IOperationProvider) instance);
            updateProviderMap((IOperationProvider) instance);
        } else if (instance instanceof IExpandProviderFactory) {
            expandFactories.add((IExpandProviderFactory) instance);
        } else if (instance instanceof IRelatedObjectsProvider) {
            relatedObjectsProviders.add((IRelatedObjectsProvider) instance);
        }
    }

    public void setEnoviaDerivedTypeInfoFactory(Function<IContext, IEnoviaDerivedTypeInfo> factory) {
        EnoviaDerivedTypeInfoFactory = factory;
    }

    /**
     * Clears each ServiceLoader's provider cache. init then rebuilds every list and cache and the
     * unsupported set, re-adding the static and custom providers. It relies on init having already
     * assigned the loaders.
     */
    public void reload()
    {
    	operationProviderLoader.reload();
    	expandProviderFactoryLoader.reload();
    	relatedObjectsProviderLoader.reload();
    	
    	this.init();
    }

    private void initProviderCaches() {
        for (IOperationProvider provider : operationProviders) {
            updateProviderMap(provider);
        }

    }

    private void registerStaticProviders() {
        expandFactories.add(new ProductExpandFactory());
	}

	/**
	 * Each registration triggers a full reload, so all cached lookups are discarded.
	 */
	public void registerCustomProviderInstance(Object instance) {
        customProviders.add(instance);
        reload();
    }

    public void clearCustomProviderInstances() {
        this.customProviders.clear();
        reload();
    }

    private void initCustomProviderInstances() {
        for (Object instance : customProviders) {
            if (instance instanceof IOperationProvider) {
                logger.Log(String.format("ExtensibilityLoader - Added custom IOperationProvider: %s", instance.getClass().getName()));
                operationProviders.add((IOperationProvider) instance);
            } else if (instance instanceof IExpandProviderFactory) {
                logger.Log(String.format("ExtensibilityLoader - Added custom IExpandProviderFactory: %s", instance.getClass().getName()));
                expandFactories.add((IExpandProviderFactory) instance);
            } else if (instance instanceof IRelatedObjectsProvider) {
                logger.Log(String.format("ExtensibilityLoader - Added custom IRelatedObjectsProvider: %s", instance.getClass().getName()));
                relatedObjectsProviders.add((IRelatedObjectsProvider) instance);
            }
        }
    }

    /**
     * Registers a locator with the expand parser factory only if the container has no
     * IServiceLocator yet. Reloads therefore keep the first one registered.
     */
    private void initServices() {
        if (Container.getInstance().clone().isRegistered(IServiceLocator.class)) {
            return;
        }

        ServiceLocator serviceLocator = new ServiceLocator();
        serviceLocator.registerFactory(ServiceId.ExpandParser, ctx -> new ExpandParserService());
        Container.getInstance().registerInstance(IServiceLocator.class, serviceLocator);
    }

    /**
     * Appends the provider under each object type for each operation type it declares. Registering
     * the same provider twice lists it twice.
     */
    private void updateProviderMap(IOperationProvider provider) {
        for (OperationType type : provider.OperationType()) {
            ProviderCache cache = providerCacheMap.get(type);

            for (String objType : provider.ObjectType()) {
                if (!cache.providerMap.containsKey(objType))
                    cache.providerMap.put(objType, new ArrayList<>());

                cache.providerMap.get(objType).add(provider);
            }
        }
    }

    /**
     * Maps an object type to its providers. It can also contain aliases added during lookups,
     * where a subtype shares an ancestor's list.
     */
    class ProviderCache {
        private Map<String, List<IOperationProvider>> providerMap = new HashMap<>();
    }

    /**
     * Key for the unsupported cache. equals and hashCode both use the operation type and the type
     * name, so equal keys hash alike in the HashSet.
     */
    class OpTypeAndType {
        private OperationType opType;
        private String type;

        public OpTypeAndType(OperationType opType, String type) {
            this.opType = opType;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof OpTypeAndType)) return false;
            OpTypeAndType objTyped = (OpTypeAndType) obj;

            return objTyped.opType == this.opType && objTyped.type.equals(this.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(opType, type);
        }
    }
}
