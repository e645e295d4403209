package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.INode;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ServiceLocator;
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
import com.lanvebex.lifecycle.utils.ThreadPoolWithContextClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

/*
 * This class handles the iterations needed to scale out the provider(s)
 *
 * Logic:
 * An expander bucket is a class that contains a provider and a list of unprocessed and processed objects.
 * The list of unprocessed objects in this class is collected from the results from expanding the processed objects
 *
 * The method processExpand is called with at least one expander bucket which at least contains the start point.
 * While there are unprocessed objects left the following is done:
 *   - All IExpandProviders in all the bucket are called with the unprocessed objects
 *   - Collect all unsupported objects from the results
 *   - Cycle detect all nodes that were already collected
 *   - Add the returned objects to all unprocessed list in the other buckets
 *
 * After each bucket has been expanded:
 * For each unsupported node type lookup all providers for this type
 *   - For each of thise provider ($) do the following:
 *      - Check if an existing provider is already handling this type ($$)
 *          - If so then skip the provider
 *   - Create a new ExpanderBucket for each provider that will handle the type with respect the ($$) and add to ne expandBuckets.
 *
 * Done when all expandBuckets are empty of unprocessed ExpandObjectData elements.
 *
 */
public class Expander {

    private SvcContainer svcContainer;
    private ILogger        logger;
	private IContext		context = null;
    /* Bucket runtime data */
    private int nextExpanderBucketId = 0;

    private Set<String> typesProcessed = new HashSet<>();
    private ExpanderStats expanderStats;

    private OperationType operationType;
    private ExpandProcessOpts expandProcessOpts;
    private IPCSLogger pcsLogger = new NullPCSLogger();

    public Expander(SvcContainer svcContainer, OperationType operationType, ExpandProcessOpts expandProcessOpts) {
        this.svcContainer = svcContainer;
        this.operationType = operationType;
        this.expandProcessOpts = expandProcessOpts;
        logger = svcContainer.resolve(ILogger.class,()-> new Logger(getClass().getName()));
		context = svcContainer.resolve(IContext.class,()-> new DefaultContext(null));
    }

    public Expander(SvcContainer svcContainer, OperationType operationType) {
        this(svcContainer, operationType, new ExpandProcessOpts());
    }

    public void setPCSLogger(IPCSLogger pcsLogger) {
        this.pcsLogger = pcsLogger;
    }

    public List<IAggregateExpandNode> expand(String pid) throws MatrixException, ExpandException {
        return expand(EnoviaID.parse(pid), new ExpanderOptions(), new String[]{}, new String[]{});
    }

    public List<IAggregateExpandNode> expand(String pid, ExpanderOptions expanderOptions) throws MatrixException, ExpandException {
        return expand(EnoviaID.parse(pid), expanderOptions, new String[]{}, new String[]{});
    }

	/*
	 * Main loop of expand from where the iteration is handled for processing all provider supported objects as well as gathering the unsupported for future iteration.
	 *
	 * @param id starting point for expand
	 * @param options expand options (were is used, level etc)
	 * @param boSelectables select attributes of objects to process
	 * @param relSelectables select attributes on relationships to process
	 */
    public List<IAggregateExpandNode> expand(EnoviaID id, ExpanderOptions expanderOptions, String[] boSelectables, String[] relSelectables) throws MatrixException, ExpandException {
        // Stats and processed types are reset on every call. nextExpanderBucketId keeps counting,
        // so bucket ids stay unique across repeated expands on one instance.
        expanderStats = new ExpanderStats();
        typesProcessed.clear();
        Router router = new Router(svcContainer);
        //get all expander providers
        List<OperationProvider> providers = router.getProviders(id, operationType, Optional.of(CapabilityConstant.Expand));
        // When the root type has no expand provider, the result is an empty list and no bucket is
        // ever created.
        if (providers.isEmpty())
            return new ArrayList<>();
        router.enable(true);

        // The root type is taken from the first provider, so all providers returned for the root
        // are expected to share that type.
        String rootType = providers.get(0).type;
        //get bucket map for root node on the expander providers
        Map<ExpandProvider, ExpandProviderBucket> rootExpanderBucketMap = createExpandBuckets(id, rootType, providers, true /* is root */);
        logger.Log("Expander, %d expander buckets created", rootExpanderBucketMap.size());

        //Expanded root type
        typesProcessed.add(rootType);
        // The root type is marked as processed before the loop starts. Result nodes of the same
        // type therefore never trigger a second round of provider lookup for it.
        updateStatsWithNewBuckets(rootExpanderBucketMap, rootType);

        AttributeSelect attributeSelect = new AttributeSelect(operationType);
        attributeSelect.appendBO(boSelectables);
        attributeSelect.appendRel(relSelectables);
        return processExpand(rootExpanderBucketMap, expanderOptions, attributeSelect);
    }

    private List<IAggregateExpandNode> processExpand(Map<ExpandProvider, ExpandProviderBucket> expanderBucketMap, ExpanderOptions options,
                                                       AttributeSelect attributeSelect) throws MatrixException, ExpandException {
        /* Map to gather already collected nodes (hash by PID) */
        Map<String, AggregateExpandNode> already_collected_nodes_by_pid = new HashMap<>();

        /* All nodes collected during the expand */
        List<IAggregateExpandNode> allCollectedNodes = new ArrayList<>();

        List<ExpandOptionValue> filterData = new ArrayList<>();
        boolean isInitialTxInvalid = false;

        // Each pass of the loop below runs every bucket that has unprocessed pids. New buckets
        // join the next pass, and the loop ends once no bucket has pending pids.
        int bucketCount = 0;
        // Records whether a transaction was active before any provider ran. verifyResultAndState
        // treats a transaction that is inactive afterwards as one ended by a provider.
        isInitialTxInvalid = (context.get() != null)  ? context.get().isTransactionActive() :false;

        /* Processing loop for all the buckets */
        while (!isExpandBucketsEmpty(expanderBucketMap)) {
            bucketCount++;
        	logger.Log("== processing entry ==");
            debugDumpBuckets(expanderBucketMap);

            // New buckets are collected here and merged only after the for loop. Adding entries to
            // the HashMap while iterating its entrySet would throw
            // ConcurrentModificationException.
            Map<ExpandProvider, ExpandProviderBucket> newUnsupportedBucketMap = new HashMap<>();
            /* Loop for all the buckets and process unprocessed */
            for (Entry<ExpandProvider, ExpandProviderBucket> providerEntry : expanderBucketMap.entrySet()) {
                // Options are rebuilt for every bucket because isRoot differs per bucket and a
                // provider may write to the options it receives.
                ExpandOptions expandOptions = createdDefaultOptions(options);
                List<ExpandObjectData> selectedObjects = providerEntry.getValue().getUnprocessed();
                if (selectedObjects.isEmpty())
                    continue;

                /* Metadata for the log */
                String rootId = "";
                String name = providerEntry.getKey().p.getClass().getName();
                boolean primaryProvider = providerEntry.getKey().isPrimary;
                // The root flag is set only when the bucket holds exactly one object and that
                // object is flagged as the root.
                expandOptions.isRoot =  (selectedObjects.size() == 1) && selectedObjects.get(0).isRoot;
                if (expandOptions.isRoot) {
                    rootId = selectedObjects.get(0).pid;
                    logger.Log("Expanding ROOT '%s' using %s provider:%s", rootId, primaryProvider ? "PRIMARY" : "SECONDARY", name);
                } else
                    logger.Log("Expanding [%s] using %s provider:%s", createIDString(selectedObjects, 10), primaryProvider ? "PRIMARY" : "SECONDARY", name);

                ExpandResult result;
                try {
                    List<String> pidsToExpand = selectedObjects.stream().map((es) -> es.pid).collect(Collectors.toList());
                    String providerId = name + " - " + String.valueOf(bucketCount);

                    pcsLogger.StartSub(providerId);

                    /* Mark the pids as processed before expanding them */
                    providerEntry.getValue().addProcessedPids(pidsToExpand);

                    result = providerExpand(attributeSelect, filterData, providerEntry, expandOptions, pidsToExpand);
                    pcsLogger.StopSub(providerId);
                } catch (Exception ex) {
                    logger.Log("Exception in IExpandProvider");
                    logger.catching(ex);
                    // Any provider exception aborts the whole expand as error 203.
                    throw new ExpandException(203, ex);
                }

                /* Verify the provider result and the transaction state */
                verifyResultAndState(isInitialTxInvalid, result);

                logger.Log("Provider returned %d nodes", result.nodes.size());

                List<AggregateExpandNode> expandResultNodes = new ArrayList<>();
                List<IExpandNode> alreadyCollected = new ArrayList<>();
                List<IAggregateExpandNode> already_collected_aggnodes = new ArrayList<>();
                /* Loop for all the objects in result returned fro given provider */
                for (IExpandNode node : result.nodes) {
                    String pid = node.getPid();
                    // A single pid that is not a valid EnoviaID aborts the whole expand with 206.
                    if (EnoviaID.tryParse(pid) == null) {
                        logger.Log("Provider node have invalid physical id!");
                        throw new ExpandException(206);
                    }
                    AggregateExpandNode aggregateNode = null;
                    /* Already collected */
                    if (already_collected_nodes_by_pid.containsKey(pid)) {
                        aggregateNode = already_collected_nodes_by_pid.get(pid);
                        aggregateNode.addExpandProvider(providerEntry.getKey().factoryId);
                        // rootId is set only while expanding the root, so only the primary
                        // provider's answer for the root overwrites a node that is already
                        // collected.
                        if (primaryProvider && pid.equals(rootId)){
                            aggregateNode.updateFromPrimary(node);
                        }
                        alreadyCollected.add(node);
                        already_collected_aggnodes.add(aggregateNode);
                        continue;
                    }

                    aggregateNode = new AggregateExpandNode(node, primaryProvider, expandOptions.isRoot);
                    aggregateNode.addExpandProvider(providerEntry.getKey().factoryId);
                    expandResultNodes.add(aggregateNode);
                    already_collected_nodes_by_pid.put(pid, aggregateNode);
                }

                // Replaces provider children with the shared aggregate nodes, so each pid has one
                // node in the tree no matter how many providers return it.
                reRouteChildren(expandResultNodes, already_collected_nodes_by_pid);

                // Nodes that were already collected get any new children merged in, and are then
                // checked for cycles through their parent chain.
                for (IExpandNode item : alreadyCollected)
                    updateCollected(item, already_collected_nodes_by_pid);
                for (IAggregateExpandNode aggItem : already_collected_aggnodes)
                    cycleDetect(aggItem);

                /* Collect all unsupported Nodes from all objects */
                Set<IExpandNode> unsupportedAndNotProcessedNodes = new HashSet<>();

                /* Add the result to other unprocessed other beside the current */
                for (Entry<ExpandProvider, ExpandProviderBucket> notProcessed : expanderBucketMap.entrySet()) {
                    // New nodes are offered to every bucket except the one that produced them. Ids
                    // are unique because createExpandBuckets pre-increments them. Passing
                    // newUnsupportedBucketMap into createNewExpanderBuckets below lets a provider
                    // that already got a bucket in this pass be reused rather than given a second
                    // one.
                    if (notProcessed.getValue().getId() != providerEntry.getValue().getId())
                        unsupportedAndNotProcessedNodes.addAll(notProcessed.getValue().addUnprocessed(expandResultNodes));
                }

                /* Collect returned nodes of types not processed yet for resolving new buckets */
                for (IAggregateExpandNode node : expandResultNodes) {
                    String type = node.getEnoviaType();
                    if (!typesProcessed.contains(type)) {
                        unsupportedAndNotProcessedNodes.add(node);
                    }
                }

                /* Iterate unsupportedNodes and filter out all types that is processed, resolve provider for each unsupported type  */
                newUnsupportedBucketMap.putAll(createNewExpanderBuckets(unsupportedAndNotProcessedNodes, expanderBucketMap, newUnsupportedBucketMap));

                /* Add the existing nodes to the current bucket as processed */
                providerEntry.getValue().addProcessed(result.nodes);
                // Only first-seen nodes go into the result list, so each pid appears once in
                // allCollectedNodes.
                allCollectedNodes.addAll(expandResultNodes);

            }
            /* Add the new buckets to the expanderBucketMap */
            expanderBucketMap.putAll(newUnsupportedBucketMap);
        }

        // Counts every bucket created during this call, including buckets that finished early.
        expanderStats.numBucketsUsed = expanderBucketMap.size();
        expanderStats.nextBucketId = nextExpanderBucketId;
        return allCollectedNodes;
    }

    private ExpandResult providerExpand(AttributeSelect attributeSelect, List<ExpandOptionValue> filterData, Entry<ExpandProvider, ExpandProviderBucket> providerEntry, ExpandOptions expandOptions, List<String> pidsToExpand) throws InterruptedException, ExecutionException, ExpandException {
        ExpandResult result = null;
        AtomicInteger counter = new AtomicInteger();
        //group the pids to be used for multit threads in case parallel processing is enabled.
        Map<Integer, List<String>> pidsByChunks = pidsToExpand.stream().collect(Collectors.groupingBy(s -> (counter.getAndIncrement() / expandProcessOpts.chunkSize)));
        List<List<String>> chunks = new ArrayList<>(pidsByChunks.values());
        logger.Log("providerExpand - num chunks:%d", chunks.size());
        ConcurrentLinkedQueue<ExpandResult> partExpandResults = new ConcurrentLinkedQueue<>();
        // Threads are used only when enabled and when there is more than one chunk. A single chunk
        // always runs on the calling thread with the registered provider.
        if (expandProcessOpts.concurrentExpand && pidsByChunks.size() > 1) {
            AtomicBoolean expandFailed = new AtomicBoolean(false);
            ThreadPoolWithContextClassLoader.create().submit(
                    () -> chunks.stream().parallel().forEach(c -> {
                        // Each chunk gets its own provider from the factory, created with a cloned
                        // container, so no provider instance is shared between threads.
                        logger.Log("providerExpand - parallel - expanding chunk - size:%d", c.size());
                        logger.Log("Thread: %s", Thread.currentThread().getName());

                        //Get a new instance of the provider to be used for parallel processing
                        IExpandProvider localProvider = Loader.getInstance().getExpandProviderFactory(providerEntry.getKey().factoryId).get()
                                .create(Container.getInstance().clone().resolve(IServiceLocator.class, ServiceLocator::new));

                        ExpandResult localExpandResult = null;
                        try {
                            localExpandResult = localProvider.expand(context.get() != null ? context.get().getFrameContext() : null, c, expandOptions, attributeSelect, filterData);
                        } catch (MatrixException ex) {
                            expandFailed.set(true);
                            logger.catching(ex);
                        }
                        if (localExpandResult != null) {
                            partExpandResults.add(localExpandResult);
                        }
                    })).get();
            if (expandFailed.get()) {
                throw new ExpandException(203);
            }
        } else {
            //Single thread
            for (List<String> c : chunks) {
                logger.Log("providerExpand - expanding chunk - size:%d", c.size());
                // On the single-thread path, the same provider instance and the full context are
                // used for every chunk.
                ExpandResult singlethreadExpandResult = providerEntry.getKey()
                        .p
                        .expand(context.get(), c, expandOptions, attributeSelect, filterData);
                if (singlethreadExpandResult != null) {
                    partExpandResults.add(singlethreadExpandResult);
                }
            }
        }
        // In the parallel case, parts arrive in completion order, so the merged node order can
        // differ from the pid order. If every part is null, result stays null and
        // verifyResultAndState reports 204.
        for (ExpandResult part : partExpandResults) {
            if (result == null) {
                //Set the first chunk as the result
                result = part;
            } else {
                //Append the results from the remaining chunks to the result
                result.nodes = Stream.concat(result.nodes.stream(), part.nodes.stream()).collect(Collectors.toList());
                // The merged result is filtered if any part was filtered. The first erroring part
                // supplies the flag, code and message together.
                result.isFiltered = result.isFiltered || part.isFiltered;
                if (!result.error && part.error) {
                    result.error = part.error;
                    result.errorCode = part.errorCode;
                    result.errorMessage = part.errorMessage;
                }
            }
        }
        return result;
    }

    /* Utility function -- walks up in the tree to find cyclic assy */
    private void cycleDetect(IExpandNode node) {
        // Walks up the parent chain from node until the aggregate root or a null parent. A pid
        // seen twice means a loop, and the flag goes on the parent of the repeated ancestor.
        IDynamicExpandNode expandNode = IDynamicExpandNode.class.cast(node);
        Set<String> visited = new HashSet<>();
        visited.add(node.getPid());
        do {
            IExpandNode parent = expandNode.getParentObject();
            if (parent == null)
                return;
            expandNode = IDynamicExpandNode.class.cast(parent);
            String thisId = parent.getPid();
            if (visited.contains(thisId)) {
                logger.Log("!! Cyclic assy detected !!");
                IDynamicExpandNode parentNode = IDynamicExpandNode.class.cast(expandNode.getParentObject());
                parentNode.setIsCyclic();
                return;
            }
            visited.add(thisId);
        } while (!expandNode.isAggNodeRoot());
    }

    private String createIDString(List<ExpandObjectData> es, int max) {
        String result = es.stream().map(o -> o.pid).limit(max).collect(Collectors.joining(","));
        // For example, 12 pids with max 10 print the first 10 followed by ",...".
        if (es.size() > max)
            result += ",...";
        return result;
    }

    private void verifyResultAndState(boolean isInitialTxInvalid, ExpandResult result) throws MatrixException, ExpandException {
        // Transaction state is checked before the result itself, so a damaged transaction is
        // reported even when the provider also returned null.
        if(context.get() != null){
            if (context.get().getTransactionInfo() == Context.TransactionType.TRANSACTION_TYPE_ABORTING) {
                // E.g. Transaction may be aborted
                logger.Log("Provider have corrupted running transaction!");
                throw new ExpandException(208);
            }

            // This fails only when a transaction was active at the start and is inactive now.
            if (isInitialTxInvalid && (context.get().getTransactionInfo() == Context.TransactionType.TRANSACTION_TYPE_INACTIVE)) {
                logger.Log("Provider have aborted running transaction!");
                throw new ExpandException(209);
            }
        }

        if (result == null) {
            logger.Log("Provider returning NULL instead of ExpandResult!");
            throw new ExpandException(204);
        }

        // Null nodes are accepted and normalised to an empty list. A null result is fatal.
        if (result.nodes == null) {
            logger.Log("Provider returning NULL instead of list of nodes");
            result.nodes = new ArrayList<>();
        }

        // A provider-reported error always aborts the expand, with its code mapped by
        // expandErrorToLCError.
        if (result.error) {
        	logger.Log("Provider returned error. \r\nerror:%s", result.errorMessage.isPresent() ? result.errorMessage.get() : "<EMPTY>" );
            if ( result.errorMessage.isPresent())
                throw new ExpandException(expandErrorToLCError(result.errorCode), result.errorMessage.get());
            else
                throw new ExpandException(expandErrorToLCError(result.errorCode));
        }
    }

    private int expandErrorToLCError(int errorCode) {
        // Convert IExpandProvider return error-code to LifecycleServices error-code
        switch (errorCode) {
            // Provider codes 2 and 3 map to 1 and 211. Every other code maps to 207.
            case 2:
                return 1;
            case 3:
                return 211;
            default:
                return 207;
        }
    }

    private ExpandOptions createdDefaultOptions(ExpanderOptions options) {
        ExpandOptions expandOptions = new ExpandOptions();
        // Each bucket expands its objects without a level limit; the loop in processExpand stops
        // once no bucket has unprocessed objects. isRoot is left at its default here and set by
        // the caller.
        expandOptions.expandLevels = -1;
        expandOptions.isAuthoringMode = options.authoring;
        expandOptions.filter = options.filter;
        expandOptions.filterV2 = options.filterV2;
        expandOptions.operationType = operationType;
        return expandOptions;
    }

    public ExpanderStats getStats() {
        return expanderStats;
    }

    ExpandProviderBucket getExpandProviderBucket(OperationProvider provider, Map<ExpandProvider, ExpandProviderBucket> expandBuckets, Map<ExpandProvider, ExpandProviderBucket> newExpandBuckets) {
        for (Entry<ExpandProvider, ExpandProviderBucket> item : expandBuckets.entrySet()) {
            // Providers are matched by reference identity. The current buckets are searched before
            // the ones created in this pass, and null means no bucket has this provider yet.
            if (item.getValue().getProvider() == provider.getProvider()) {
                logger.Log("Found exisiting provider in main collection");
                return item.getValue();
            }
        }
        for (Entry<ExpandProvider, ExpandProviderBucket> item : newExpandBuckets.entrySet()) {
            if (item.getValue().getProvider() == provider.getProvider()) {
                logger.Log("Found exisiting provider in new collection");
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Resolve unsupported node list to create new expand buckets
     */
    Map<ExpandProvider, ExpandProviderBucket> createNewExpanderBuckets(Set<IExpandNode> unsupportedAndNotProcessedNodes,
                                                                                    Map<ExpandProvider, ExpandProviderBucket> expandBuckets,
                                                                                    Map<ExpandProvider, ExpandProviderBucket> newExpandBuckets) throws MatrixException, ExpandException {
        Map<ExpandProvider, ExpandProviderBucket> result = new HashMap<>();
        logger.Log("%d unsupported nodes collected", unsupportedAndNotProcessedNodes.size());
        // Nodes are grouped by type, so each type resolves its providers once per call.
        Map<String, List<IExpandNode>> groupedByType = unsupportedAndNotProcessedNodes.stream().collect(Collectors.groupingBy(INode::getEnoviaType));
        for (Entry<String, List<IExpandNode>> itemGroup : groupedByType.entrySet()) {
            String type = itemGroup.getKey();
            if (typesProcessed.contains(type)) {
                logger.Log("type:%s already processed earlier, skipping", type);
                continue;
            }

            // The type is marked processed before the lookup. A type with no provider is therefore
            // recorded in unSupportedTypes once and is not looked up again.
            typesProcessed.add(type);

            //Get list of providers related to type and support expand
            List<OperationProvider> provider = Loader.getInstance().getProviders(context, operationType
                    , type, Optional.of(CapabilityConstant.Expand), Optional.empty());
            logger.Log("Resolving providers for type:%s, found %d provider(s)", type, provider.size());
            if (provider.isEmpty()) {
                expanderStats.unSupportedTypes.add(type);
            }

            /* Add for each provider a bucket to resolve on next iteration */
            for (OperationProvider p : provider) {
                ExpandProviderBucket exists = getExpandProviderBucket(p, expandBuckets, newExpandBuckets);
                // When a bucket already exists for this provider, no pids are added here. Those
                // nodes reach it through addUnprocessed in processExpand.
                if (exists == null) {
                    logger.Log("No current provider exists for type:%s", type);
                    Map<ExpandProvider, ExpandProviderBucket> buckets = createExpandBucketsFromNodes(itemGroup.getValue(), type,
                            Arrays.asList(p));
                    logger.Log("Created %d new expander bucket(s)", buckets.size());
                    result.putAll(buckets);
                    updateStatsWithNewBuckets(buckets, type);
                } else {
                    logger.Log("Found existing provider for type:%s", type);
                    expanderStats.expandedTypes.add(type);
                }
            }

        }
        return result;
    }

    private void reRouteChildren(List<? extends IExpandNode> result, Map<String, AggregateExpandNode> already_collected_nodes_by_pid) {
        List<AggregateExpandNode> nodesCreated = new ArrayList<>();
        for (IExpandNode node : result) {
            IDynamicExpandNode castNode = IDynamicExpandNode.class.cast(node);
            List<IAggregateExpandNode> sublist = new ArrayList<>();
            for (IExpandNode child : castNode.getOriginalChildren()) {

                String pid = child.getPid();
                if (!already_collected_nodes_by_pid.containsKey(pid)) {

                    // Any child not yet collected must be a relation node. It is turned into an
                    // object node keyed by the child's pid, and already collected grandchildren
                    // are re-parented under it.
                    if (child.getType() == ExpandNodeType.Relation) {
                        // The child has not been collected yet, so create a new
                        // IAggregateExpandNode from the relation node

                        AggregateExpandNode newBoNode = AggregateExpandNode.createFromRelNode(child);
                        nodesCreated.add(newBoNode);
                        already_collected_nodes_by_pid.put(pid, newBoNode);
                        newBoNode.setParentObject(node); // node is the parent of the bo object

                        // re-parent any children of the rel
                        for (IExpandNode grandChild : child.getChildren()) {
                            String gpid = grandChild.getPid();
                            AggregateExpandNode expnode = already_collected_nodes_by_pid.get(gpid);
                            if (expnode != null) {
                                IDynamicExpandNode expBoNode = IDynamicExpandNode.class.cast(expnode);
                                expBoNode.setParentObject(newBoNode);
                            }
                        }
                    } else {
                        // A non-relation child that no provider returned cannot be placed in the
                        // tree.
                        throw new IllegalArgumentException("IExpandNode contains child not included in result!");
                    }
                }

                sublist.add(already_collected_nodes_by_pid.get(pid));
            }
            // replace the original children with the collected nodes
            castNode.setChildren(sublist);
        }
        // recursive call here with what we have created
        if (!nodesCreated.isEmpty()) {
            // Created nodes are rerouted in turn. Each is put in the map before recursing, so the
            // same pid is never created twice and the recursion ends.
            reRouteChildren(nodesCreated, already_collected_nodes_by_pid);
        }
    }

    private void updateCollected(IExpandNode item, Map<String, AggregateExpandNode> already_collected_nodes_by_pid) {
        if (item.getChildren().isEmpty())
            return;

        List<IAggregateExpandNode> expandNodes = new ArrayList<>();
        // Only children not yet collected are added. Children already collected keep their
        // existing place in the tree.
        List<IExpandNode> flatternRelRemoved = item.getChildren().stream().filter((node) -> !already_collected_nodes_by_pid.containsKey(node.getPid())).collect(Collectors.toList());

        for (IExpandNode node : flatternRelRemoved) {
            AggregateExpandNode quickExpandNode = AggregateExpandNode.createFromRelNode(node);
            already_collected_nodes_by_pid.put(node.getPid(), quickExpandNode);
            expandNodes.add(quickExpandNode);
            // New nodes hang under the aggregate node that already holds this pid, not under the
            // provider's own node object.
            quickExpandNode.setParentObject(already_collected_nodes_by_pid.get(item.getPid()));

            for (IExpandNode grandChild : node.getChildren()) {
                AggregateExpandNode expNode = already_collected_nodes_by_pid.get(grandChild.getPid());
                if (expNode != null) {
                    IDynamicExpandNode expBoNode = IDynamicExpandNode.class.cast(expNode);
                    expBoNode.setParentObject(quickExpandNode);
                }
            }
        }

        reRouteChildren(expandNodes, already_collected_nodes_by_pid);

        IDynamicExpandNode parentNode = (IDynamicExpandNode) already_collected_nodes_by_pid.get(item.getPid());
        parentNode.addChildren(expandNodes);
    }

    private void  debugDumpBuckets(Map<ExpandProvider, ExpandProviderBucket> expanderBucketMap) {
        // No-op
    }

    private boolean isExpandBucketsEmpty(Map<ExpandProvider, ExpandProviderBucket> expandBuckets) {
        for (ExpandProviderBucket bucket : expandBuckets.values()) {
            if (bucket.haveUnprocessed())
                return false;
        }
        return true;
    }

    private Map<ExpandProvider, ExpandProviderBucket> createExpandBucketsFromNodes(List<IExpandNode> nodes, String type, List<OperationProvider> providers) throws ExpandException {
        return createExpandBuckets(nodes.stream().map((n) -> n.getPid()).collect(Collectors.toList()), type, providers, false);
    }

    private Map<ExpandProvider, ExpandProviderBucket> createExpandBuckets(EnoviaID rootId, String rootType, List<OperationProvider> providers, boolean isRoot) throws ExpandException {
        return createExpandBuckets(Arrays.asList(rootId.toString()), rootType, providers, isRoot);
    }

    private Map<ExpandProvider, ExpandProviderBucket> createExpandBuckets(List<String> rootPids, String rootType, List<OperationProvider> providers, boolean isRoot) throws ExpandException {
        Map<ExpandProvider, ExpandProviderBucket> expanderBucketMap = new HashMap<>();
        for (OperationProvider p : providers) {
            /* Check that the provider marked as expander is a expand provider with a known UID if so then
             * retrieve the implementation to IExpandProvider
             */
            Optional<UUID> providerId = p.getProviderId(operationType, ProviderConstants.Expand);
            // A provider that claims the expand capability without an expand id fails the expand
            // with 205. An id without a registered implementation fails with 202.
            if (!providerId.isPresent()) {
                // This PROVIDER do not support ID - logAndThrow
                logger.Log("Provider \"%s\" includes capability expand but does not supply implementation ID", p.getProviderName());
                throw new ExpandException(205);
            }

            Optional<IExpandProvider> exp = Loader.getInstance().getExpandProvider(providerId.get());
            if (!exp.isPresent()) {
                logger.Log("Provider \"%s\" supplies expand ID:%s which does not have a registered implementation", p.getProviderName(), providerId.get().toString());
                throw new ExpandException(202);
            }

            // Bucket ids are pre-incremented, so the first bucket of an Expander gets id 1.
            ExpandProviderBucket bucket = new ExpandProviderBucket(p, ++nextExpanderBucketId, context, operationType);
            /* Add ID's of the roots to fetch for this bucket/provider */
            for (String id : rootPids)
                bucket.addUnprocessed(id, rootType, isRoot);

            /* Providers that are not secondary providers are marked as primary */
            expanderBucketMap.put(new ExpandProvider(exp.get(), !(p.getProvider() instanceof ISecondaryOperationProvider), providerId.get()), bucket);
        }
        return expanderBucketMap;
    }

    private void updateStatsWithNewBuckets(Map<ExpandProvider, ExpandProviderBucket> newProviders, String type) {
        expanderStats.expandedTypes.add(type);
        for(ExpandProviderBucket b : newProviders.values()){
            // A provider's registered types are joined with commas, for example "Part,Document".
            String helpTypes = String.join(",", b.getOpProvider().ObjectType());
            expanderStats.providersUsed.add(String.format("Type: %s, Provider: %s", helpTypes, b.getProvider().getClass().getName()));
            expanderStats.providerRegisteredTypesUsed.add(helpTypes);
        }
    }
}
