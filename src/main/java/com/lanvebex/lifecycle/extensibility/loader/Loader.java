/*
 * Discovers extension providers through java.util.ServiceLoader, adds a built-in expand factory
 * and any custom instances, and answers lookups for them from one lazily built instance. Operation
 * providers are indexed per operation type and object type in ProviderCache maps. getProviders
 * walks a type up its parent chain through the derived-type info factory, collecting matching
 * providers until one asks to stop propagation, then adds wildcard providers and sorts the result
 * by class name. Type pairs that yield nothing are remembered in a negative cache. init must run
 * before any lookup, and reload or custom-provider registration rebuilds every list and cache from
 * scratch.
 */
package com.lanvebex.lifecycle.extensibility.loader;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.IComposeeConfiguration;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.IOperationProvider2;
import com.lanvebex.lifecycle.extensibility.IOperationValidation;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class Loader {

	/**
	 * Private so that instances come only from getInstance, which pairs construction with init.
	 */
	private Loader() {}
	
	/**
	 * Shared singleton, created and initialised under the class lock in getInstance.
	 */
	private static Loader instance;
	private ILogger logger;
	
	/**
	 * Produces the parent-type lookup used at each step of the type walk; the default wraps the
	 * raw context from context.get(), and setEnoviaDerivedTypeInfoFactory can replace it.
	 */
	private Function<IContext, IEnoviaDerivedTypeInfo> EnoviaDerivedTypeInfoFactory = (context) -> new DefaultEnoviaDerivedTypeInfo(context.get());

	/**
	 * Rebuilds all state from scratch, so a second call from reload discards any registered
	 * instance that is not held in customProviders. The logger is resolved first because
	 * loadServices logs through it.
	 */
	private void init() {
		logger = Container.getInstance().clone().resolve(ILogger.class, () -> new Logger());
		logger.Log(String.format("ExtensibilityLoader: %s initializing", this.getClass().getName()));
		
		unsupportedTypes = new HashSet<OpTypeAndType>();
		operationProviders = new ArrayList<OperationProvider>();
		expandFactories  = new ArrayList<IExpandProviderFactory>();
		relatedObjectsProviders  = new ArrayList<IRelatedObjectsProvider>();
		validators  = new ArrayList<IOperationValidation>();
		composeeCfgs  = new ArrayList<IComposeeConfiguration>();

		// Seeded with an empty cache for every OperationType so that updateProviderMap and
		// getProvidersInternal can call get without a null check.
		providerCacheMap = new HashMap<OperationType, ProviderCache>();
		for (OperationType operationType : OperationType.values()) {
			providerCacheMap.put(operationType, new ProviderCache());
		}
		 
		ServiceLoadResult<IOperationProvider> serviceResult = loadServices(IOperationProvider.class);
		operationProviderLoader = serviceResult.loader;
		for (IOperationProvider ip : serviceResult.serviceList) {
			// Service-loaded providers are wrapped with an empty base type; filterProviders later
			// copies them with the type level they matched.
			operationProviders.add(new OperationProvider(ip, ""));
		}
		
		ServiceLoadResult<IOperationProvider2> serviceResult2 = loadServices(IOperationProvider2.class);
		operationProvider2Loader = serviceResult2.loader;
		for (IOperationProvider2 ip : serviceResult2.serviceList) {
			operationProviders.add(new OperationProvider(ip, ""));
		}

		ServiceLoadResult<IExpandProviderFactory> serviceResult3 = loadServices(IExpandProviderFactory.class);
		expandProviderFactoryLoader = serviceResult3.loader;
		for (IExpandProviderFactory ip : serviceResult3.serviceList) {
			expandFactories.add(ip);
		}
		
		ServiceLoadResult<IRelatedObjectsProvider> serviceResult4 = loadServices(IRelatedObjectsProvider.class);
		relatedObjectsProviderLoader = serviceResult4.loader;
		for (IRelatedObjectsProvider ip : serviceResult4.serviceList) {
			relatedObjectsProviders.add(ip);
		}

		ServiceLoadResult<IOperationValidation> serviceResult5 = loadServices(IOperationValidation.class);
		validationLoader = serviceResult5.loader;
		for (IOperationValidation ip : serviceResult5.serviceList) {
			validators.add(ip);
		}

		ServiceLoadResult<IComposeeConfiguration> serviceResult6 = loadServices(IComposeeConfiguration.class);
		composeeCfgLoader = serviceResult6.loader;
		for (IComposeeConfiguration ip : serviceResult6.serviceList) {
			composeeCfgs.add(ip);
		}
		
		// register product expand factory
		registerStaticProviders();
		// register custom providers
		initCustomProviderInstances();
		
		// Indexing runs only after the service-loaded and custom operation providers are all in
		// operationProviders, so each of them reaches the per-type maps.
		initProviderCaches();
		
		// Registers a ServiceLocator in the shared Container only if none is registered yet, so a
		// reload keeps the existing one.
		initServices();

		logger.Log("ExtensibilityLoader - Init complete");
		
		logger.Log(String.format("ExtensibilityLoader - Number of IOperationProviders: %d", operationProviders.size()));
		logger.Log(String.format("ExtensibilityLoader - Number of IExpandProviderFactory: %d", expandFactories.size()));
		logger.Log(String.format("ExtensibilityLoader - Number of IRelatedObjectsProvider: %d", relatedObjectsProviders.size()));
		logger.Log(String.format("ExtensibilityLoader - Number of IOperationValidation: %d", validators.size()));
		logger.Log(String.format("ExtensibilityLoader - Number of IComposeeConfiguration: %d", composeeCfgs.size()));
	}
		
	//region init providers, internal
	private ServiceLoader<IOperationProvider> operationProviderLoader;
	private ServiceLoader<IOperationProvider2> operationProvider2Loader;
	private ServiceLoader<IExpandProviderFactory> expandProviderFactoryLoader;
	private ServiceLoader<IRelatedObjectsProvider> relatedObjectsProviderLoader;
	private ServiceLoader<IOperationValidation> validationLoader;
	private ServiceLoader<IComposeeConfiguration> composeeCfgLoader;
	
	private List<OperationProvider> operationProviders = null;
	private List<IExpandProviderFactory> expandFactories = null;
	private List<IRelatedObjectsProvider> relatedObjectsProviders = null;
	private List<IOperationValidation> validators = null;
	private List<IComposeeConfiguration> composeeCfgs = null;
	private Map<OperationType, ProviderCache> providerCacheMap = null;
	private Set<OpTypeAndType> unsupportedTypes = null;
	
	/**
	 * Survives init and reload, unlike the lists above; its objects are added again on every init.
	 */
	private List<Object> customProviders = new ArrayList<Object>();
	/**
	 * Set when loadServices fails outright; getProviders then logs it on each call without
	 * stopping the lookup.
	 */
	private Exception loadingException = null;
	//endregion
		
	public static synchronized Loader getInstance() {
		if (instance == null) {
			instance = new Loader();
			instance.init();
		}
		return instance;
	}

	/**
	 * Returns the field itself, so callers see later registrations, but reload assigns a new list
	 * and a held reference stops tracking changes.
	 */
	public List<OperationProvider> getAllOperationProviders() {
		return this.operationProviders;
	}
	
	public List<IExpandProviderFactory> getAllExpandProviderFactories() {
		return this.expandFactories;
	}

	public List<IRelatedObjectsProvider> getAllRelatedObjectsProviders() {
		return this.relatedObjectsProviders;
	}
	
	/**
	 * Returns the first provider in registration order whose declared object types include type
	 * exactly, with no parent walk, operation type or capability check.
	 */
	@Deprecated
	public Optional<OperationProvider> locateProvider(String type) {
		return this.operationProviders
		.stream()
		.filter(p -> isTypeSupported(p, type))
		.findFirst();
	}
	
	
	/*
	* Returns a List of OperationProviders, given a type
	* The type can be propagated based on the configuration of the IOperationProviders detected
	* @param type (String) - derived type name to filter all registered providers by
	*/
	public List<OperationProvider> getProviders(IContext context, OperationType opType, String type) throws MatrixException {
		return getProviders(context, opType, type, Optional.empty(), Optional.empty());
	}
	
	/*
	* Returns a List of OperationProviders, given a capabilityId
	* The type can be propagated based on the configuration of the IOperationProviders detected
	* This function should check the capabilities of the IOperationProvider before adding them to the filter list
	* @param type (String) - derived type name to filter all registered providers by
	* @param capabilityId (UUID) - the capability required
	* @param capabilityArgs (Set<String>) - contains string arguments to determine if the capability is supported based on the caller
	*/
	public List<OperationProvider> getProviders(IContext context, OperationType opType, String type, Optional<UUID> capabilityId, Optional<Set<String>> capabilityArgs) throws MatrixException {
		// A failed service load is only reported here; the lookup still runs on whatever was
		// loaded.
		if (loadingException != null) {
			logger.Log("Loading of operationprovders failed with error:");
			logger.catching(loadingException);
		}
		logger.Log("Locating IOperationProvider(s) type:%s and OperationType:%s", type, opType);
		List<OperationProvider> providers = getProvidersInternal(context, opType, type, capabilityId, capabilityArgs);
		logger.Log("Locating IOperationProvider(s) for type:\"%s\" and OperationType:%s complete, %d provider(s) found", type, opType, providers.size());
		return providers;
	}

	/**
	 * Example: with providers registered only for A and the parent chain C to B to A, a call for C
	 * finds no entry at C or B, copies A's list under key C when A turns up as the parent, then at
	 * A collects providers declaring A and wraps them with type A. The walk goes on to A's parent
	 * unless a collected provider returns stopPropagation true for opType.
	 */
	private List<OperationProvider> getProvidersInternal(IContext context, OperationType opType, String type, Optional<UUID> capabilityId, Optional<Set<String>> capabilityArgs) throws MatrixException {
		
		OpTypeAndType check = new OpTypeAndType(opType, type);
		// Negative cache hit: a pair that earlier produced no providers without a capability
		// filter returns an empty list without walking types.
		if (unsupportedTypes.contains(check)) {
			logger.Log("Unsupported type detected");
			return new ArrayList<OperationProvider>();
		}
		
		ProviderCache providerCache = providerCacheMap.get(opType);
		
		List<OperationProvider> ret = new ArrayList<OperationProvider>();
		
		// Resolved per call from a clone of the container, falling back to a new ServiceLocator,
		// and passed to the capability checks.
		IServiceLocator services = Container.getInstance().clone().resolve(IServiceLocator.class, () -> new ServiceLocator());
		String lType = type;
		boolean stopPropagation = false;
		boolean exactMatchFound = false;
		// Ends at the root, where the parent lookup yields empty and lType becomes null, or once a
		// provider matched at the current level stops propagation for opType.
		while (!StringUtil.isNullOrEmpty(lType) && !stopPropagation) {
			if (providerCache.providerMap.containsKey(lType)) {
				exactMatchFound = true;
				// Wrapped so the lambdas in filterProviders can read it; the matched level becomes
				// each returned copy's type.
				AtomicReference<String> baseType = new AtomicReference<String>(lType);
				List<OperationProvider> lProviders = filterProviders(context, opType, capabilityId, capabilityArgs, providerCache, services, lType, baseType);
				ret.addAll(lProviders);
				stopPropagation = lProviders.stream()
				.filter(p -> p.stopPropagation(opType))
				.findAny()
				.isPresent();
			}

			Optional<String> parent = EnoviaDerivedTypeInfoFactory.apply(context).GetParentType(lType);
			lType = parent.isPresent() ? parent.get() : null;
			
			// The first ancestor with an entry has its list stored under the original type as
			// well, sharing the same list object. On later calls that key is found directly, but
			// its providers declare the ancestor rather than type, so the isTypeSupported filter
			// drops them at that level and they are collected again when the walk reaches the
			// ancestor.
			if (!exactMatchFound && providerCache.providerMap.containsKey(lType)) {
				logger.Log("IOperationProvider for type:%s is:%s", new String[]{type, lType});
				providerCache.providerMap.put(type, providerCache.providerMap.get(lType));
			}
		}
		
		// Providers registered under "*" are appended after the walk, even when propagation
		// stopped.
		ret.addAll(filterProviders(context, opType, capabilityId, capabilityArgs, providerCache, services, "*", new AtomicReference<String>("*")));
		
		// Empty results are cached only when no capability filter applied, since a capability can
		// empty the list for a type that does have providers.
		if (ret.isEmpty() && !capabilityId.isPresent()) {
			unsupportedTypes.add(check);
		}
		
		// Final order is by provider class name, not by how close the matched type was.
		ret.sort((a, b) -> a.getProviderName().compareTo(b.getProviderName()));

		return ret;
	}

	/**
	 * Returns fresh copies of the cached providers under lType that declare type exactly and, when
	 * capabilityId is given, report it among their capabilities; the cached wrappers are left
	 * unchanged.
	 */
	private List<OperationProvider> filterProviders(IContext context, OperationType opType, Optional<UUID> capabilityId, Optional<Set<String>> capabilityArgs,
			ProviderCache providerCache, IServiceLocator services, String lType, AtomicReference<String> type) {
		if (!providerCache.providerMap.containsKey(lType)) {
			return new ArrayList<OperationProvider>();
		}
		return providerCache.providerMap
		.get(lType)
		.stream()
		.filter(p -> isTypeSupported(p, type.get()))
		.filter(p -> {
			if (!capabilityId.isPresent()) {
				return true;
			}
			// Absent arguments become an empty set before the provider is asked.
			Set<String> caps = capabilityArgs.isPresent() ? capabilityArgs.get() : new HashSet<String>();
			return Arrays.asList(p.getCapabilites(context.get(), opType, caps, services)).contains(capabilityId.get());
		})
		.map(p -> new OperationProvider(p, type.get()))
		.collect(Collectors.toList());
	}

	/**
	 * Exact, case-sensitive match against the provider's declared object types; inheritance plays
	 * no part here.
	 */
	private static boolean isTypeSupported(OperationProvider p, String type) {
		return Arrays.stream(p.ObjectType()).anyMatch(t -> t.equals(type));
	}

	/**
	 * Runs the full lookup, including the negative cache and any alias entries it adds, then
	 * checks whether the wrapped object of provider is among the results.
	 */
	public boolean isTypeSupported(OperationProvider provider, IContext context, OperationType opType, String type, Optional<UUID> capabilityId, Optional<Set<String>> capabilityArgs) throws MatrixException {
		List<OperationProvider> providers = getProvidersInternal(context, opType, type, capabilityId, capabilityArgs);
		return providers.stream()
		.filter(p -> p.equalsProvider(provider))
		.count() > 0;
	}

	//region Expand providers
	public Optional<IExpandProviderFactory> getExpandProviderFactory(UUID providerId) {
		// First match in list order: service-loaded factories, then the built-in product factory,
		// then custom ones; factories with a null id are skipped.
		return this.expandFactories
		.stream()
		.filter(e -> e.getId() != null)
		.filter(e -> e.getId().equals(providerId))
		.findFirst();
	}

	public Optional<IExpandProvider> getExpandProvider(UUID providerId) {
		Optional<IExpandProviderFactory> factory = getExpandProviderFactory(providerId);
		if (!factory.isPresent()) {
			return Optional.empty();
		}

		// Each call creates a new provider from the factory; a null result is reported as empty.
		IExpandProvider provider = factory.get().create(Container.getInstance().clone().resolve(IServiceLocator.class, () -> new ServiceLocator()));
		if (provider == null) {
			return Optional.empty();
		}
		return Optional.of(provider);
	}
	//endregion
	
	//region RelatedObjects Providers
	public Optional<IRelatedObjectsProvider> getRelatedObjectsProvider(UUID providerId) {
		// First match in list order, so service-loaded entries come before custom ones with the
		// same id.
		return this.relatedObjectsProviders
		.stream()
		.filter(p -> p.getId().equals(providerId))
		.findFirst();
	}
	//endregion

	//region Validators
	public Optional<IOperationValidation> getValidator(UUID providerId) {
		return this.validators
		.stream()
		.filter(p -> p.getId().equals(providerId))
		.findFirst();
	}
	//endregion

	//region Composee configurations
	public Optional<IComposeeConfiguration> getComposeeCfg(UUID providerId) {
		return this.composeeCfgs
		.stream()
		.filter(p -> p.getId().equals(providerId))
		.findFirst();
	}
	//endregion

	public void registerProviderInstance(Object instance) {
		// Each interface check is independent, so an object implementing several of them lands in
		// every matching list, and one implementing both operation interfaces gets two wrappers.
		// The object is not kept in customProviders, so the next reload drops it.
		if (instance instanceof IOperationProvider) {
			OperationProvider op = new OperationProvider((IOperationProvider)instance);
			this.operationProviders.add(op);
			// Indexed right away, unlike init, which indexes once after loading. Existing
			// negative-cache entries are kept, so a pair cached as unsupported stays empty until
			// init runs again.
			updateProviderMap(op);;
		}
		if (instance instanceof IOperationProvider2) {
			OperationProvider op = new OperationProvider((IOperationProvider2)instance);
			this.operationProviders.add(op);
			updateProviderMap(op);;
		}
		if (instance instanceof IExpandProviderFactory) {
			this.expandFactories.add((IExpandProviderFactory)instance); 
		}
		if (instance instanceof IRelatedObjectsProvider) {
			this.relatedObjectsProviders.add((IRelatedObjectsProvider)instance); 
		}
		if (instance instanceof IOperationValidation) {
			this.validators.add((IOperationValidation)instance); 
		}
		if (instance instanceof IComposeeConfiguration) {
			this.composeeCfgs.add((IComposeeConfiguration)instance); 
		}
	}

	public void setEnoviaDerivedTypeInfoFactory(Function<IContext, IEnoviaDerivedTypeInfo> fac) {
		this.EnoviaDerivedTypeInfoFactory = fac; 
	}

	/**
	 * Clears the cached instances of the current loaders, then init loads the services again and
	 * rebuilds every list, the provider caches and the negative cache.
	 */
	public void reload() {
		this.operationProviderLoader.reload();
		this.operationProvider2Loader.reload();
		this.expandProviderFactoryLoader.reload();
		this.relatedObjectsProviderLoader.reload();
		this.validationLoader.reload();
		
		init();
	}
	
	private void initProviderCaches() {
		for (OperationProvider op : this.operationProviders) {
			updateProviderMap(op);
		}
	}
	
	/**
	 * The built-in product factory follows the service-loaded factories, so a service-loaded
	 * factory with the same id wins in getExpandProviderFactory.
	 */
	private void registerStaticProviders() {
		expandFactories.add(new ProductExpandFactory());
	}
	
	/**
	 * Kept in customProviders and applied through a full reload, so it survives later reloads;
	 * registerProviderInstance instead adds without reloading.
	 */
	public void registerCustomProviderInstance(Object instance) {
		this.customProviders.add(instance);
		reload();
	}
	
	public void clearCustomProviderInstances() {
		this.customProviders.clear();
		reload();
	}
	
	/**
	 * Same dispatch as registerProviderInstance but without indexing; initProviderCaches, which
	 * init calls afterwards, indexes the operation providers.
	 */
	private void initCustomProviderInstances() {
		for (Object instance : this.customProviders) {
			if (instance instanceof IOperationProvider) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IOperationProvider: %s", instance.getClass().getName()));
				this.operationProviders.add(new OperationProvider((IOperationProvider)instance));
			}
			if (instance instanceof IOperationProvider2) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IOperationProvider2: %s", instance.getClass().getName()));
				this.operationProviders.add(new OperationProvider((IOperationProvider2)instance));
			}
			if (instance instanceof IExpandProviderFactory) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IExpandProviderFactory: %s", instance.getClass().getName()));
				this.expandFactories.add((IExpandProviderFactory)instance); 
			}
			if (instance instanceof IRelatedObjectsProvider) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IRelatedObjectsProvider: %s", instance.getClass().getName()));
				this.relatedObjectsProviders.add((IRelatedObjectsProvider)instance); 
			}
			if (instance instanceof IOperationValidation) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IOperationValidation: %s", instance.getClass().getName()));
				this.validators.add((IOperationValidation)instance); 
			}
			if (instance instanceof IComposeeConfiguration) {
				logger.Log(String.format("ExtensibilityLoader - Added custom IComposeeConfiguration: %s", instance.getClass().getName()));
				this.composeeCfgs.add((IComposeeConfiguration)instance); 
			}
		}
	}
	
	/**
	 * Pairs the instances found with their ServiceLoader so that init can keep the loader for
	 * reload.
	 */
	class ServiceLoadResult<T> {
		 List<T> serviceList = new ArrayList<T>();
		 ServiceLoader<T> loader = null;
	}
	
	/**
	 * An instance that fails to instantiate is logged and skipped while iteration continues; an
	 * Exception outside that step, such as from ServiceLoader.load, is stored in loadingException
	 * and rethrown, which aborts init.
	 */
	private <T> ServiceLoadResult<T> loadServices(Class<T> service) {
		ServiceLoadResult<T> ret = new ServiceLoadResult<T>();
		try {
			ret.loader = ServiceLoader.load(service);
			Iterator<T> it = ret.loader.iterator();
			while(it.hasNext()) {
				try {
					T instance = it.next();
					logger.Log(String.format("ExtensibilityLoader - Loaded %s: %s", service.getName(), instance.getClass().getName()));
					ret.serviceList.add(instance);
				} catch (Throwable e) {
					logger.Log("!!! Exception !!! loading %s", new String[]{service.getName()});
					logger.Log(e.getMessage());
				}
			}
		} catch (Exception e) {
			logger.Log("Error loading %s", new String[]{service.getName()});
			logger.catching(e);
			loadingException = e;
			throw e;
		}
		return ret;
	}

	private void initServices() {
		if (Container.getInstance().clone().isRegistered(IServiceLocator.class)) {
			return;
		}
		ServiceLocator sl = new ServiceLocator();
		// The locator builds an ExpandParserService on demand for ServiceId.ExpandParser.
		sl.registerFactory(ServiceId.ExpandParser, (c) -> new ExpandParserService());
		Container.getInstance().registerInstance(IServiceLocator.class, sl);
	}

	/**
	 * Adds op under every pair of its declared operation types and object types, creating lists on
	 * first use; indexing the same wrapper twice lists it twice.
	 */
	private void updateProviderMap(OperationProvider op) {
		for (OperationType opType : op.OperationType()) {
			ProviderCache providerCache = providerCacheMap.get(opType);
			for (String type : op.ObjectType()) {
				if (!providerCache.providerMap.containsKey(type)) {
					providerCache.providerMap.put(type, new ArrayList<OperationProvider>());
				}
				providerCache.providerMap.get(type).add(op);
			}
		}
	}
	
	/**
	 * Maps an object type name, or "*", to the providers declaring it for one operation type.
	 */
	class ProviderCache {
		private Map<String, List<OperationProvider>> providerMap = new HashMap<String, List<OperationProvider>>();
	}
	
	/**
	 * Key of the negative cache, equal when both the operation type and the type name match;
	 * hashCode uses the same two fields.
	 */
	class OpTypeAndType {
		private OperationType opType;
		private String type;

		public OpTypeAndType(OperationType opType, String type) {
			this.opType = opType;
			this.type = type;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
		    if (!(o instanceof OpTypeAndType)) {
		        return false;
		    }
		    
		    OpTypeAndType t = (OpTypeAndType) o;
		    return t.opType == this.opType && t.type.equals(this.type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(opType, type);
		}
	}
}
