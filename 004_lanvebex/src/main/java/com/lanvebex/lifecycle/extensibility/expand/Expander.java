package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.NullPCSLogger;
import com.lanvebex.lifecycle.utils.SvcContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/* internal class used by Lifecycle to combine multiple providers which support Expand.

 */
public class Expander
	{
	
	private SvcContainer svcContainer;
	private ILogger logger;
	private IContext context = null;
	private int nextExpanderBucketId = 0;
	private Set<String> typesProcessed = new HashSet<>();
	private ExpanderStats expanderStats;
	private OperationType operationType;
	
	/**
	 * The default is a no-op logger, so the StartSub/StopSub calls need no null check.
	 */
	private IPCSLogger pcsLogger = new NullPCSLogger();
	
	public Expander(SvcContainer svcContainer, OperationType operationType)
		{
		this.svcContainer = svcContainer;
		this.operationType = operationType;
		this.logger = svcContainer.resolve(ILogger.class, () -> new Logger(this.getClass().getName()));
		this.context = svcContainer.resolve(IContext.class, () -> new DefaultContext(null));
		}
	
	public void setPCSLogger(IPCSLogger pcsLogger)
		{ this.pcsLogger = pcsLogger; }
	
	
	/**
	 * Entry point into Expander
	 * @param id - root object from which to start expansion
	 * @return - list of expand results
	 * @throws MatrixException
	 * @throws ExpandException
	 */
	public List<IAggregateExpandNode> expand(String id)
		throws MatrixException, ExpandException
		{
		return expand (EnoviaID.parse(id),
						new ExpanderOptions(),
						new String[0],
						new String[0]);
		}
	

    /**
     * * Entry point into Expander
     * @param id - root object from which to start expansion
     * @param options - expand options (authoring mode, filter)
     * @return - list of expand results
     * @throws MatrixException
     * @throws ExpandException
     */
	public List<IAggregateExpandNode> expand (String id, ExpanderOptions options)
		throws MatrixException, ExpandException
		{
		return expand(EnoviaID.parse(id), options, new String[0], new String[0]);
		}
	
	
	
	/**
	 * Entry point into Expander
	 * @param id - root object from which to start expansion
	 * @param options - expand options (authoring mode, filter)
	 * @param boAttrNames - list of attributes from bo to return in the result
	 * @param relAttrNames - list of attrs from relationship to return
	 * @return - list of expand results
	 * @throws MatrixException
	 * @throws ExpandException
	 */
	public List<IAggregateExpandNode> expand (EnoviaID id,
												ExpanderOptions options,
												String[] boAttrNames,   // attrs requested from bus objects
												String[] relAttrNames)  // attrs requested from relationships
			throws MatrixException, ExpandException
		{
		
		// Stats and typesProcessed are reset on every call, but nextExpanderBucketId is not, so
		// bucket ids stay unique across calls on one Expander.
		expanderStats = new ExpanderStats();
		typesProcessed.clear();
		List<OperationProvider> providers = new Router(svcContainer)
												.getProviders(id,
															this.operationType,
															Optional.of(CapabilityConstant.Expand));
		
		// No provider for the root means an empty result, not an error.
		if (providers.isEmpty())
			return new ArrayList<>();
		
		String type = providers.get(0).type;
		
		var buckets = createExpandBuckets(id, type, 
				providers.stream().map(p -> p.provider).collect(Collectors.toList()),
				true);
		
		this.logger.Log("Expander, %d expander buckets created",buckets.size());
		
		// The root type is marked processed, so unsupported nodes of that type never get a new
		// bucket.
		typesProcessed.add(type);
		
		updateStatsWithNewBuckets(buckets,type);
		

		var select = new AttributeSelect();
		select.appendBO(boAttrNames);
		select.appendRel(relAttrNames);
		
		return processExpand(buckets, options, select);
		}
	
	// algorithm is as follows
	//   for all expander/buckets, iterate through the unprocessed expand objects
	//     and perform expand operations on them.  Save these to the list of processed items
	//     if this leads to any unprocessed objects from an expander, put them into a New  
	//     expander bucket.  Once all unprocessed objects are processed for the current iteration
	//     add the newbuckets to the main set of buckets and start process again
	//     stop when we reach an iteration where no new objects are encountered
	//   
	private List<IAggregateExpandNode> processExpand(
			Map<ExpandProvider,ExpandProviderBucket> buckets, 
			ExpanderOptions options,
			AttributeSelect select)
			throws MatrixException,ExpandException
		{
	
		// map of string of expand pid's, and back pointer to object
		// Many expand providers could return the same pid, so every provider
		// which returned a pid is recorded on its node
		Map<String,AggregateExpandNode> pidToExpand = new HashMap<>();
		List<IAggregateExpandNode> resultList = new ArrayList<>();
		
		
		// One list is shared by every provider call, across all buckets and passes, of this
		// expansion.
		ArrayList collected = new ArrayList<>();
		
		int loopNo = 0;
		
		// Captured once, before any provider runs, so verifyResultAndState can tell a provider
		// that ended the caller's transaction (active before, inactive after) from a call that
		// never had one.
		boolean wasInTxn = context.get() != null ? context.get().isTransactionActive() : false;
		
		// when processing expander results, only pidToExpand data is updated
		
		while (isExpandBucketsEmpty(buckets) == false)
			{

			loopNo++;

			this.logger.Log("== processing entry ==");
			
			debugDumpBuckets(buckets);
			
			Map<ExpandProvider,ExpandProviderBucket> newBuckets = new HashMap<>();

			for (Map.Entry<ExpandProvider,ExpandProviderBucket> expandProviderBucket : buckets.entrySet())
				{
				// A fresh instance for each bucket, because isRoot is set on it per bucket.
				var expandOptions = createdDefaultOptions(options);
				
				var unprocessedNodes = expandProviderBucket.getValue().getUnprocessed();

				if (unprocessedNodes.isEmpty() == true)
					continue;
				
				String rootPid = "";
				String providerName = expandProviderBucket.getKey().p.getClass().getName();
				boolean isPrimary = expandProviderBucket.getKey().isPrimary;
				
				// Only true for the single root pid put in by expand(). Buckets created later use
				// isRoot=false, so later passes never see it.
				expandOptions.isRoot = unprocessedNodes.size() == 1 && unprocessedNodes.get(0).isRoot;

						
				if (expandOptions.isRoot)
					{
					rootPid = unprocessedNodes.get(0).pid;
					this.logger.Log("Expanding ROOT '%s' using %s provider:%s", rootPid, isPrimary ? "PRIMARY" : "SECONDARY", providerName);
					}
				else
					this.logger.Log("Expanding [%s] using %s provider:%s", createIDString(unprocessedNodes, 10), isPrimary ? "PRIMARY" : "SECONDARY", providerName);
				
				var result = (ExpandResult)null;

				try
					{
					List<String> ids = unprocessedNodes.stream().map(node -> node.pid).collect(Collectors.toList());
					var subName = providerName+" - "+loopNo;
					pcsLogger.StartSub(subName);
					// The pids are recorded on the bucket before the provider is called. Any
					// provider exception is rethrown as 203 and ends the whole expansion, not only
					// this bucket.
					expandProviderBucket.getValue().addProcessedPids(ids); 
					result = expandProviderBucket.getKey().p.expand
							(
							context.get(),
							ids,
							expandOptions,
							select,
							collected
							); 
					pcsLogger.StopSub(subName);
					}
				catch (Exception e)
					{
					this.logger.Log("Exception in IExpandProvider");
					logger.catching(e);
					throw new ExpandException(203, e);
					}
										
				verifyResultAndState(wasInTxn, result);
				
				this.logger.Log("Provider returned %d nodes", result.nodes.size() );
				
				// Processing pass
				
				
				// First add all the nodes which are not yet the backpointer list
				// and the linkages
				List<AggregateExpandNode> newExpanders = new ArrayList<>();
				List<IExpandNode> existingExpands = new ArrayList<>();
				List<IAggregateExpandNode> resultExpands = new ArrayList<>(); 
				
				for (var expandNode : result.nodes)
					{
					var pid = expandNode.getPid();
					
					// Every returned pid must parse as an EnoviaID, otherwise the whole expansion
					// fails with 206.
					if (EnoviaID.tryParse(pid) == null)
						{
						this.logger.Log("Provider node have invalid physical id!");
						throw new ExpandException(206);
						}
					
					// The first provider to return a pid owns its node. Later providers only add
					// their factoryId, except that a primary provider may refresh the root node.
					if (pidToExpand.containsKey(pid) == false )
						{
						// new item
						var aggExpandNode = new AggregateExpandNode(expandNode, isPrimary);
						aggExpandNode.addExpandProvider(expandProviderBucket.getKey().factoryId);
						newExpanders.add(aggExpandNode);  // for processing children
						pidToExpand.put(pid, aggExpandNode);
						}
					else
						{
						// prior existing item. It may have current attributes in passed in node
						// if this is the primary expander which was used to build the 
						// expanderinstance, but its not yet been updated with the full set of expander providers
						var aggExpandNode = pidToExpand.get(pid);
						aggExpandNode.addExpandProvider(expandProviderBucket.getKey().factoryId);
						
						// only the primary provider updates the root node
						if (isPrimary && pid.equals(rootPid))
							aggExpandNode.updateFromPrimary(expandNode);
						
						existingExpands.add(expandNode);
						resultExpands.add(aggExpandNode);
						}
					}
				
				// Order matters. New nodes are linked first so that updateCollected, which treats
				// any child pid missing from pidToExpand as an unseen relationship, sees them as
				// known. cycleDetect runs last, once parent pointers are set.
				reRouteChildren(newExpanders, pidToExpand); 

				for (var expandNode : existingExpands)
					updateCollected(expandNode, pidToExpand);
				
				for (var newExpand : resultExpands)
					cycleDetect(newExpand);
				
				// resort
				Set<IExpandNode> unsupportedTypes = new HashSet<>();
				
				// foreach bucket which a has a different key, try to add it to there
				// if it cannot accept the object pushed it to unsupported object's collection
				for (var bucket : buckets.entrySet())
					{
					// Buckets are compared by id, so the bucket that produced the nodes is
					// skipped. A node refused by any other bucket lands in unsupportedTypes, even
					// if a further bucket accepted it.
					if (bucket.getValue().getId() != expandProviderBucket.getValue().getId())
						{
						var unsupportedNodes = bucket.getValue().addUnprocessed(newExpanders);
						unsupportedTypes.addAll(unsupportedNodes);
						}
					}
				
				// foreach unsupported node, determine if we care about this type, if so instance a new bucket
				// for this type.
				newBuckets.putAll(createNewExpanderBuckets(unsupportedTypes,buckets,newBuckets));
				expandProviderBucket.getValue().addProcessed(result.nodes);
				
				// finally, add result expand to list
				resultList.addAll(newExpanders);
				}
			
			// if we have created any new unique bucket, add it to the master check list
			buckets.putAll(newBuckets);
			}
	
		expanderStats.numBucketsUsed = buckets.size();
		expanderStats.nextBucketId = nextExpanderBucketId;
		
		return resultList;
		}

	
	private void cycleDetect(IExpandNode node)
		{
		// Throws ClassCastException if a node in the parent chain is not an IDynamicExpandNode.
		// The walk stops at a null parent, at the root, or at the first repeated pid.
		IDynamicExpandNode dynamicNode = IDynamicExpandNode.class.cast(node);

		// walk up the parent objects until the root is reached or a pid repeats

		IExpandNode parent;
		Set<String> hist = new HashSet<>();
		hist.add(node.getPid());
		
		do
			{
			parent = dynamicNode.getParentObject();
			
			if (parent == null)
				break;
			
			dynamicNode = IDynamicExpandNode.class.cast(parent);
			String parentPID = parent.getPid();
			
			if (hist.contains(parentPID))
				{
				logger.Log("!! Cyclic assy detected !!");
				// The flag goes on the parent of the node whose pid repeated. Example: A's parent
				// is B and B's parent is A. The history is {A, B}, A repeats, and A's parent B is
				// marked cyclic.
				var dynamicParent = (IDynamicExpandNode)IDynamicExpandNode.class.cast(dynamicNode.getParentObject());
				dynamicParent.setIsCyclic();
				break;
				}
			
			hist.add(parentPID);
			
			}  while (parent.isRoot() == false);
		}
	
	private String createIDString(List<ExpandObjectData> nodes, int max)
		{
		// At most max pids are listed. For example, 12 pids with max 10 shows the first 10
		// followed by ",...".
		String firstPids = nodes.stream().map(n -> n.pid).limit(max).collect(Collectors.joining(","));
		
		if (nodes.size() > max)
			firstPids = firstPids = firstPids + ",...";
		
		return firstPids;
		}
	
	
	
	private void verifyResultAndState(boolean isContextInUserDefined,  ExpandResult result)
			throws MatrixException,ExpandException
		{
		// The transaction checks run before the result checks, so a provider that broke the
		// transaction is reported even when it also returned null.
		if (context.get() != null && context.get().getTransactionInfo() == Context.TransactionType.TRANSACTION_TYPE_ABORTING)
			{
			this.logger.Log("Provider have corrupted running transaction!");
			throw new ExpandException(208);
			}
		
		// A transaction the caller had open must still be active. An ABORTING transaction fails
		// with 208 whether or not the caller had one open.
		if (context.get() != null && isContextInUserDefined && context.get().getTransactionInfo() == Context.TransactionType.TRANSACTION_TYPE_INACTIVE)
			{
			this.logger.Log("Provider have aborted running transaction!");
			throw new ExpandException(209);
			}
		
		if (result == null)
			{
			this.logger.Log("Provider returning NULL instead of ExpandResult!");
			throw new ExpandException(204);
			}
		
		// Null nodes are tolerated and treated as an empty result, while a null ExpandResult is
		// fatal (204).
		if (result.nodes == null)
			{
			this.logger.Log("Provider returning NULL instead of list of nodes");
			result.nodes = new ArrayList<>(); 
			}
		
		if (result.error == true)
			{
			this.logger.Log("Provider returned error. \r\nerror:", result.errorMessage.isPresent() ? result.errorMessage.get() :  "<EMPTY>" );
			if (result.errorMessage.isPresent())
				throw new ExpandException(expandErrorToLCError(result.errorCode),result.errorMessage.get() );
			else
				throw new ExpandException(expandErrorToLCError(result.errorCode));
			}	
		
		}
	
	// map external error code to lifecycle internal code
	//   certain codes like 204 could only be generated by lifecycle internal & not given by providers
	//   we promote codes which are defined by the interface to lifecycle internal range
	//
	private int expandErrorToLCError (int code)
		{
		// Any code other than 2 or 3, including 0, becomes 207.
		if (code == 2)
			return 1;
		else if (code == 3)
			return 211;
		else
			return 207;
		}

	
	private ExpandOptions createdDefaultOptions (ExpanderOptions options)
		{
		ExpandOptions expandOptions = new ExpandOptions();
		expandOptions.expandLevels = -1;
		expandOptions.isAuthoringMode = options.authoring;
		expandOptions.filter = options.filter;
		expandOptions.operationType = this.operationType;
		
		return expandOptions;
		}
	

	/**
	 * Returns null until expand has been called once.
	 */
	public ExpanderStats getStats()
		{
		return expanderStats;
		}
	
	
	
	ExpandProviderBucket getExpandProviderBucket(
								IOperationProvider providerToFind, 
								Map<ExpandProvider,ExpandProviderBucket> buckets,
								Map<ExpandProvider,ExpandProviderBucket> newBuckets)
		{
		for (Map.Entry<ExpandProvider,ExpandProviderBucket> bucket : buckets.entrySet())
			{
			if (bucket.getValue().getProvider() == providerToFind)
				{
				this.logger.Log("Found exisiting provider in main collection");
				return bucket.getValue();
				}
			}
	
		for (Map.Entry<ExpandProvider,ExpandProviderBucket> bucket : newBuckets.entrySet())
			{
			if (bucket.getValue().getProvider() == providerToFind)
				{
				this.logger.Log("Found exisiting provider in new collection");
				return bucket.getValue();
				}
			}
		
		return null;
		}
	
	
	Map<ExpandProvider,ExpandProviderBucket> createNewExpanderBuckets(
								Set<IExpandNode> unsupportedNodes, 
								Map<ExpandProvider,ExpandProviderBucket> expandBuckets,
								Map<ExpandProvider,ExpandProviderBucket> newBuckets) 
									throws MatrixException,ExpandException
		{
		Map<ExpandProvider,ExpandProviderBucket> expandNewBuckets = new HashMap<>();
		
		this.logger.Log("%d unsupported nodes collected", unsupportedNodes.size());
		
		Map<String,List<IExpandNode>> groupByType = unsupportedNodes.stream().collect(Collectors.groupingBy( p -> p.getEnoviaType() ));
		
		for (var entry : groupByType.entrySet())
			{
			String type = entry.getKey();
			
			// The type is marked before the provider lookup, so a type with no providers is looked
			// up once and is listed only once in unSupportedTypes.
			if (typesProcessed.contains(type))
				{
				this.logger.Log("type:%s already processed earlier, skipping",type);
				continue;
				}
			
			typesProcessed.add(type);
			
			List<OperationProvider> 	providers = 
					Loader.getInstance()
						.getProviders(context,operationType,type,
									Optional.of(CapabilityConstant.Expand)); 
			
			this.logger.Log("Resolving providers for type:%s, found %d provider(s)",type,providers.size());
			
			if (providers.isEmpty() == true)
				expanderStats.unSupportedTypes.add(type);
			
			for (OperationProvider p : providers)
				{
				// Providers are matched by instance identity (==), checking the main buckets
				// before the new ones.
				if (getExpandProviderBucket (p.provider,expandBuckets,newBuckets) == null)
					{
					this.logger.Log("No current provider exists for type:%s",type);
					
					// create bucket for this provider
					Map<ExpandProvider,ExpandProviderBucket> newMapBucket = 
						createExpandBucketsFromNodes(entry.getValue(),type, Arrays.asList(p.provider));
							
					this.logger.Log("Created %d new expander bucket(s)", newMapBucket.size());
					
					expandNewBuckets.putAll(newMapBucket);
					updateStatsWithNewBuckets(newMapBucket, type);
					}
				else
					{
					this.logger.Log("Found existing provider for type:%s",type);
					expanderStats.expandedTypes.add(type);
					
					// provider exists, skip this type
					break;
					}
				}
			}
	
		return expandNewBuckets;
		}


	// the original children of newly expanded nodes may be relationships which no provider returned;
	// these are added as relation nodes and all children are pointed to the aggregate nodes
	private void reRouteChildren (List<? extends IExpandNode> fiatChildren, Map<String,AggregateExpandNode> pidToExpand)
		{
		// IDynamicExpandNode gives access to children and parent of the aggregate nodes
		List<AggregateExpandNode> relsExpand = new ArrayList<>();
		
		for (var expandNode : fiatChildren)
			{
			var aggExpandNode = (IDynamicExpandNode)IDynamicExpandNode.class.cast(expandNode);
			List<IAggregateExpandNode>  newChildren = new ArrayList<>();
			
			
			for (IExpandNode child : aggExpandNode.getOriginalChildren())
				{
				var pid = child.getPid();
				
				if (pidToExpand.containsKey(pid) == false)
					{
					// a child not returned by a provider must be a relationship,
					// otherwise the result is invalid
					if (child.getType() == ExpandNodeType.Relation)
						{
						AggregateExpandNode relExpand = AggregateExpandNode.createFromRelNode(child);
						relsExpand.add(relExpand);
						pidToExpand.put(pid, relExpand);
						relExpand.setParentObject(expandNode);
						
						// set the parent which is point to this rel object 
						// as well
						for (var rrChild : child.getChildren())
							{
							var childExpander = pidToExpand.get(rrChild.getPid());
							if (childExpander != null)
								{
								IDynamicExpandNode dynamicExpandNode = (IDynamicExpandNode)IDynamicExpandNode.class.cast(childExpander);
								dynamicExpandNode.setParentObject(relExpand);
								}
							}
						}
					else 
						throw new IllegalArgumentException("IExpandNode contains child not included in result!");
					}
				
				newChildren.add(pidToExpand.get(pid));
				}
			
			aggExpandNode.setChildren(newChildren);
			}
		
		// the new rel objects also need their children rerouted
		if (relsExpand.isEmpty() == false)
			reRouteChildren(relsExpand,pidToExpand);
		}
	
	
	// expand result, may contain existing child relationships which we haven't seen.
	//  
	private void updateCollected(IExpandNode expandNode, Map<String,AggregateExpandNode> pidToExpand)
		{
		// if this non-relationship expand node has a collected list append it
		
		if (expandNode.getChildren().isEmpty() == false)
			{
			// Children of an already-known node that are not yet in pidToExpand are taken to be
			// relationships and built with createFromRelNode without checking their type.
			var collected = expandNode.getChildren().stream().filter(node -> pidToExpand.containsKey(node.getPid()) == false).collect(Collectors.toList());
			
			var newChildren = new ArrayList<IAggregateExpandNode>();
			
			// we need to convert the collected items to AggExpandNodes
			// set the parent & set AggNode Rel as child of processed node
			for (IExpandNode newChild : collected)
				{
				var aggChild = AggregateExpandNode.createFromRelNode(newChild);
				
				pidToExpand.put(newChild.getPid(), aggChild);
				newChildren.add(aggChild);
				
				aggChild.setParentObject( pidToExpand.get(expandNode.getPid())   );
				
				// rel might point to another rel which is not new
				for (var newChildChild : newChild.getChildren())
					{
					var childExpandNode = pidToExpand.get(newChildChild.getPid());
					
					if (childExpandNode != null)
						{
						var dynamicChildExpand = (IDynamicExpandNode)IDynamicExpandNode.class.cast(childExpandNode);
						dynamicChildExpand.setParentObject(aggChild);
						}
					}
				}
		
			// reroute the children of the new relation nodes
			reRouteChildren(newChildren,pidToExpand);
			
			((IDynamicExpandNode)pidToExpand.get(expandNode.getPid())).addChildren(newChildren);
			}
		}

	private void debugDumpBuckets(Map<ExpandProvider,ExpandProviderBucket> buckets )
		{
		}
	
	private boolean isExpandBucketsEmpty(Map<ExpandProvider,ExpandProviderBucket> buckets)
		{
		for (var entry : buckets.values())
			if (entry.haveUnprocessed() == true)
				return false;
		
		return true;
		}
	
	private Map<ExpandProvider,ExpandProviderBucket>  createExpandBucketsFromNodes (List<IExpandNode> nodes, String type, List<IOperationProvider> providers )
		throws ExpandException
		{
		return createExpandBuckets(nodes.stream().map(node -> node.getPid()).collect(Collectors.toList()),type, providers, false );
		}
	
	private Map<ExpandProvider,ExpandProviderBucket> createExpandBuckets (EnoviaID pid, String type, List<IOperationProvider> providers, boolean isRoot )
		throws ExpandException
		{
		return createExpandBuckets(Arrays.asList(pid.toString()),type, providers, isRoot);
		}
	
	private Map<ExpandProvider,ExpandProviderBucket>  createExpandBuckets (List<String> pids, String type,List<IOperationProvider> providers, boolean isRoot )
		throws ExpandException
		{
		Map<ExpandProvider,ExpandProviderBucket> buckets = new HashMap<>(); 
		
		for (IOperationProvider provider : providers)
			{
			var providerId = 	provider.getProviderId(operationType, ProviderConstants.Expand);
			
			// A provider that declares Expand must supply an implementation id (205), and that id
			// must be registered with the Loader (202).
			if (providerId.isPresent() == false)
				{
				this.logger.Log("Provider \"%s\" includes capability expand but does not supply implementation ID", provider.getClass().getName());
				throw new ExpandException(205);
				}
			
			var expandProvider = (Optional<IExpandProvider>)
					Loader.getInstance().getExpandProvider(providerId.get());
			
			if (expandProvider.isPresent() == false)
				{
				this.logger.Log("Provider \"%s\" supplies expand ID:%s which does not have a registered implementation",
						provider.getClass().getName(), providerId.get().toString() );
				
				throw new ExpandException(202);
				}
			
			// Ids are pre-incremented, so the first bucket gets id 1. Each provider gets its own
			// bucket holding all of the given pids.
			ExpandProviderBucket expandBucket = new ExpandProviderBucket
									(
										provider, 
										++this.nextExpanderBucketId, 
										context,
										operationType
									);
			
			for (String pid : pids)
				expandBucket.addUnprocessed(pid,type, isRoot);
			
			// A provider counts as primary unless it implements ISecondaryOperationProvider.
			buckets.put( new ExpandProvider(
								expandProvider.get(), 
								(provider instanceof ISecondaryOperationProvider) == false,
								providerId.get() ) , 
						 expandBucket );
			}
		
		return buckets;
		}


	
	private void updateStatsWithNewBuckets(Map<ExpandProvider,ExpandProviderBucket> newMapBucket, String type)
		{
		expanderStats.expandedTypes.add(type);
		for (ExpandProviderBucket newBucket : newMapBucket.values())
			{
			// All object types registered by the provider are joined with commas, for example
			// "A,B".
			var registeredTypes =  String.join(",", newBucket.getProvider().ObjectType());
			expanderStats.providersUsed.add(String.format("Type: %s, Provider: %s",registeredTypes,newBucket.getProvider().getClass().getName()));
			expanderStats.providerRegisteredTypesUsed.add(registeredTypes);
			}
		}

	}
