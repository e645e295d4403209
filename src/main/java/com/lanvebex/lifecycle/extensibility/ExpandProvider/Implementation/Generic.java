/*
 * Expands product structures from root physical ids into IExpandNode lists, and chooses a backend
 * on each call: a database expansion in authoring mode, otherwise an index query. Each index path
 * builds one query per root and parses the answer. It then pulls in design-table content by
 * expanding, inside a read-only database transaction, every editable node whose ds6w:cadMaster
 * matches the checked value. Design-table children are attached to their table node, the other
 * expanded nodes are appended to the result list, and updateNodes then runs with the
 * computeSelectBO list. Timing goes to the inherited pcsLogger, with a sub-timer around each
 * backend call.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.ExpandSelectClauseGroup;
import com.lanvebex.lifecycle.expand.ExpandV2QueryBuilder;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.expand.IndexV2;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.expand.IAttributeSelectAppend;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParser;
import com.lanvebex.lifecycle.extensibility.expand.parser.ExpandParserV2;
import com.lanvebex.lifecycle.extensibility.implementation.expand.DesignTableExpandProfile;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.NullAutoCloseable;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;
import com.lanvebex.lifecycle.utils.ThreadPoolWithContextClassLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Generic extends ExpandProviderBase implements IExpandProvider{
	
	/**
	 * Per-instance logger; caught exceptions are written here and turned into result objects
	 * instead of being rethrown.
	 */
	ILogger logger = new Logger();

	@Override
	public ExpandResult expand(Context context, List<String> pids, ExpandOptions options, IAttributeSelect attributes, List<ExpandOptionValue> customOptions) {
		logger.Log("Generic expand of %d root(s)", pids.size());
		logger.Log("Authored:%b Levels:%d Filter:%s OpContext:%s", options.isAuthoringMode, options.expandLevels, options.filter, options.operationType);
		
		// The select lists are only joined into log lines, each entry followed by ", " including
		// the last; the lists are not changed here.
		StringBuilder sbBus = new StringBuilder(); 
		StringBuilder sbRels = new StringBuilder();
		
		sbBus.append("busAtts: ");
		for(String att : attributes.selectBO())
			sbBus.append(att + ", ");
		sbRels.append("relAtts: ");
		for(String att : attributes.selectRel())
			sbRels.append(att + ", ");
		logger.Log(sbBus.toString());
		logger.Log(sbRels.toString());
		
		// Selects that accept appends get three extra business selects before dispatch, so
		// whichever backend runs reads them; a plain IAttributeSelect is passed on unchanged.
		IAttributeSelectAppend append = attributes instanceof IAttributeSelectAppend ? (IAttributeSelectAppend) attributes : null;
		if(append!=null) {
			append.appendBO("ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent");
			append.appendBO("bo.PLMEntity.V_usage");
			append.appendBO("bo.PLMCoreRepReference.V_isOnceInstantiable");
		}
		
		ExpandResult expandResult;
		boolean useIndexV2 = true;
		
		// This timer wraps the whole dispatch and is stopped before returning; each backend starts
		// its own sub-timers inside it.
		pcsLogger.Start("ExpandProvider.Implementation.Generic");

		// Authoring mode goes to the database whatever useIndexV2 holds.
		if(options.isAuthoringMode)
			expandResult = expandDb(context,pids,options,attributes, customOptions);
		else if (useIndexV2)
			expandResult = expandIndexV2(context, pids, options, attributes, customOptions);
		else
			expandResult = expandIndex(context,pids,options,attributes, customOptions);
		
		pcsLogger.Stop();
		return expandResult;
	}
	@Override
	public Optional<List<ExpandOption>> getCustomOptions(){
		return Optional.empty();
	}

	/**
	 * Builds one select-clause group per root and runs it through a single Index; the filter is
	 * set once on that Index, and only when options.isRoot is true.
	 */
	private ExpandResult expandIndex(Context context, List<String> pids, ExpandOptions options, IAttributeSelect attributes, List<ExpandOptionValue> customOptions) {
		Index idx = new Index(context);
		if(options.isRoot)
			idx.setFilter(options.filter);
		try {
			List<IExpandNode> nodes = new ArrayList<>();
			for (String pid : pids) {
				ExpandSelectClauseGroup spec = new ExpandSelectClauseGroup();
				spec.addRoot(pid);
				spec.addSelectBO(attributes.selectBO());
				spec.addSelectBO("physicalid");
				spec.addSelectRel(attributes.selectRel());
				spec.addSelectRel("physicalid");
				spec.addComputeSelectBO(attributes.computeSelectBO());
				
				spec.addNoTypeFilterRel("XCADBaseDependency");

				// Merge widens the iterative business-object filter with two policy values and
				// also selects the relationship type; other operations keep only the Document and
				// Part global types.
				if(options.operationType == OperationType.Merge){
					spec.addExpandParameter("iterative_filter_query_bo", "[ds6w:globalType]:\"ds6w:Document\" OR [ds6w:globalType]:\"ds6w:Part\" OR [ds6w:policy]:\"VPLM_SMB_CX_Definition\" OR [ds6w:policy]:\"VPLM_SMB_PORT_Definition\"");
					spec.addSelectRel("type");					
				}else{
					spec.addExpandParameter("iterative_filter_query_bo", "[ds6w:globalType]:\"ds6w:Document\" OR [ds6w:globalType]:\"ds6w:Part\"");
				}
				
				
				pcsLogger.StartSub("CVExpand");
				String processedAnswer = idx.expand(spec);
				pcsLogger.StopSub("CVExpand");
				
				// A parse or design-table failure on any root returns an empty ExpandResult,
				// dropping the nodes already collected for earlier roots.
				try {
					List<IExpandNode> pidNodes = ExpandParser.parse(processedAnswer, options.operationType);
					nodes.addAll(completeAndUpdateDesignTables(context, pidNodes, attributes));
				}catch(Exception e) { logger.catching(e);return new ExpandResult();}
			}
			return new ExpandResult(nodes, -1);
		} catch (PartialAnswerException e) {
			logger.catching(e);
			logger.Log("PartialAnswer error: %s", e.getPartialAnswer());
			try {
				List<IExpandNode> nodes = ExpandParser.parse(e.getPartialAnswer(), options.operationType);
				if(!nodes.isEmpty()) {
					nodes = completeAndUpdateDesignTables(context, nodes, attributes);
					return new ExpandResult(nodes, -1);
				}
			}catch(Exception ee) {logger.catching(ee);return new ExpandResult();}
			return new ExpandResult(3, e.getLocalizedMessage());
		} catch (Exception e) {
			logger.catching(e);
			return new ExpandResult();
		}
	}
	/**
	 * Same flow as expandIndex, but built with ExpandV2QueryBuilder and parsed by ExpandParserV2;
	 * a fresh builder per root means filterV2 is added to every query when isRoot is set.
	 */
	private ExpandResult expandIndexV2(Context context, List<String> pids, ExpandOptions options, IAttributeSelect attributes, List<ExpandOptionValue> customOptions) {
		IndexV2 idxV2 = new IndexV2(context);
		try {
			List<IExpandNode> nodes = new ArrayList<>();
			
			for(String pid : pids) {
				ExpandV2QueryBuilder b = new ExpandV2QueryBuilder();
				if(options.isRoot)
					b.addFilter(options.filterV2);
				b.addRootPid(pid)
						.addAttributes(attributes)
						.addSelObj("physicalid")
						.addSelRel("physicalid");
				// For Merge, both objects and relationships are constrained on availability 2. OR
				// conditions admit the two policy values on objects and the two owner relationship
				// types on relationships.
				if(options.operationType == OperationType.Merge) {
					b.addGraphObjConditionAND("availability", 2)
							.addGraphObjConditionOR("[ds6w:policy]", "VPLM_SMB_PORT_Definition")
							.addGraphObjConditionOR("[ds6w:policy]", "VPLM_SMB_CX_Definition")
							.addGraphRelConditionAND("availability", 2)
							.addGraphRelConditionOR("type", "VPLMrel_47_PLMPort_47_V_Owner")
							.addGraphRelConditionOR("type", "VPLMrel_47_PLMConnection_47_V_Owner");
				}
				String query=b.build();
				pcsLogger.StartSub("CVExpand V2");
				String processedAnswer = idxV2.expand(query);
				pcsLogger.StopSub("CVExpand V2");
				try {
					List<IExpandNode> pidNodes = ExpandParserV2.parse(processedAnswer, options.operationType);
					nodes.addAll(completeAndUpdateDesignTables(context, pidNodes, attributes));
				}catch(Exception e) { logger.catching(e);return new ExpandResult();}
			}

			return new ExpandResult(nodes, -1);	
		}catch (PartialAnswerException e) {
			logger.catching(e);
			logger.Log("PartialAnswer error: %s", e.getPartialAnswer());
			try {
				List<IExpandNode> nodes = ExpandParserV2.parse(e.getPartialAnswer(), options.operationType);
				if(!nodes.isEmpty()) {
					nodes = completeAndUpdateDesignTables(context, nodes, attributes);
					return new ExpandResult(nodes, -1);
				}
			}catch(Exception ee) {logger.catching(ee);return new ExpandResult();}
			return new ExpandResult(3, e.getLocalizedMessage());
		} catch (Exception e) {
			logger.catching(e);
			return new ExpandResult();
		}	
	}

	/**
	 * Delegates the whole expansion to ProductExpand and then runs updateNodes over its nodes; r
	 * and r.nodes are read directly, so a null result from ProductExpand throws here.
	 */
	private ExpandResult expandDb(Context context,List<String> pids,ExpandOptions options,IAttributeSelect attributes,List<ExpandOptionValue> customOptions){
		ProductExpand e = new ProductExpand();
		pcsLogger.StartSub("ProductExpand");
		ExpandResult r = e.expand(context, pids, options, attributes, customOptions);
		pcsLogger.StopSub("ProductExpand");
		updateNodes(context, r.nodes, attributes.computeSelectBO(), null);
		return r;
	}

	/**
	 * Design-table completion runs first, so updateNodes also covers the nodes it appends.
	 */
	private List<IExpandNode> completeAndUpdateDesignTables(Context context, List<IExpandNode> nodes, IAttributeSelect attributes) throws Exception {
		pcsLogger.StartSub("completeDesignTables");
		List<IExpandNode> result = completeDesignTables(context, nodes, attributes);
		pcsLogger.StopSub("completeDesignTables");
		updateNodes(context, result, attributes.computeSelectBO(), null);
		
		return result;
	}
	
	/**
	 * Returns the same list it receives with the expanded design-table nodes appended, so the
	 * caller's list must support addAll.
	 */
	private List<IExpandNode> completeDesignTables(Context context, List<IExpandNode> nodes, IAttributeSelect attributes) throws Exception {
		pcsLogger.StartSub("completeDesignTables");
		List<IExpandNode> filtered = new ArrayList<>();
		
		for (IExpandNode node : nodes) {
			// Nodes that are not IEditableNode are logged and not expanded, but they stay in the
			// returned list.
			if (!(node instanceof IEditableNode)) {
				logger.Log("completeDesignTables error, node with pid:%s is unkown type", node.getPid());
				continue;
			}
			List<IAttributeKV> attRaw = node.getAttributes();
			// Only the first ds6w:cadMaster attribute is checked; a node without one is not
			// expanded.
			Optional<IAttributeKV> opFringe = attRaw.stream().filter(a -> a.getKey().equals("ds6w:cadMaster")).findFirst();
			if (opFringe.isPresent() && opFringe.get().getValue().equals("CATIAV5")) {
				filtered.add(node);
			}
		}
		boolean useConcurrent = false;
		int threshold = 1000;
		if (!filtered.isEmpty()) {
			// The concurrent choice compares the size of the whole node list, not of filtered,
			// against threshold.
			if (useConcurrent && nodes.size() > threshold) {
				nodes.addAll(dbExpandDesignTablesConcurrent(context, filtered, attributes));
			} else {
				nodes.addAll(dbExpandDesignTables(context, filtered, attributes));
			}
		}
		pcsLogger.StopSub("completeDesignTables");
		return nodes;
	}
	/**
	 * Splits the design tables into groups of chunkSize consecutive entries and expands the groups
	 * on a parallel stream inside one task submitted to the pool, blocking on get() until every
	 * group is done.
	 */
	private Collection<IExpandNode> dbExpandDesignTablesConcurrent(Context context, List<IExpandNode> designTables, IAttributeSelect attributes) throws Exception {
		int chunkSize = designTables.size() / 4;
		final AtomicInteger counter = new AtomicInteger();
		// The grouping key is index / chunkSize. With 10 tables, chunkSize is 2 and the keys run 0
		// to 4, so there are five groups of two; the group count exceeds four whenever the size is
		// not a multiple of four.
		Collection<List<IExpandNode>> lists = designTables.stream().collect(Collectors.groupingBy(it -> counter.getAndIncrement() / chunkSize)).values();
		// A concurrent queue, because chunks append to it from parallel workers.
		ConcurrentLinkedQueue<IExpandNode> newData2 = new ConcurrentLinkedQueue<>();

		Callable<Void> task = () -> {
			lists.stream().parallel().forEach(chunk -> {
				logger.Log("dbExpandDesignTablesConcurrent - parallel - expanding chunk - size:%d", chunk.size());
				logger.Log("Thread: %s", Thread.currentThread().getName());
				// Each chunk runs with context.getFrameContext(); an exception in one chunk is
				// logged, and only that chunk's nodes are lost.
				try {
					newData2.addAll(dbExpandDesignTables(context.getFrameContext(), chunk, attributes));

				} catch (Exception e) {
					logger.catching(e);
				}
			});
			return null;
		};
		ExecutorService executor = ThreadPoolWithContextClassLoader.create();
		executor.submit(task).get();
		return newData2;
	}
	/**
	 * Expands each design-table node with BOExpand, using the DesignTableExpandProfile options
	 * extended with the requested selects; a local PCSLogger times the call apart from the
	 * inherited one.
	 */
	private List<IExpandNode> dbExpandDesignTables(Context context, List<IExpandNode> designTables, IAttributeSelect attributes) throws Exception {
		PCSLogger pcsLogger = new PCSLogger();
		pcsLogger.Start("dbExpandDesignTables");
		// One read-only transaction spans all tables and is closed on exit, including when an
		// expansion throws.
		try (AutoCloseable tx = new ReadOnlyTransaction(context);) {
			List<IExpandNode> result = new ArrayList<>();
			for (IExpandNode o : designTables) {
				BOExpand expand = new BOExpand(context, new Logger());
				com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions variantExpandOptions = new DesignTableExpandProfile().getExpandOptions();
				// The profile's transaction is replaced by a NullAutoCloseable; the
				// ReadOnlyTransaction above is the only transaction this method opens.
				variantExpandOptions.transaction = new NullAutoCloseable();
				setBusAtts(variantExpandOptions, attributes.selectBO());
				setRelAtts(variantExpandOptions, attributes.selectRel());
				List<IExpandNode> expandedDT = expand.expand(EnoviaID.parse(o.getPid()),variantExpandOptions, true);
				IEditableNode table = (IEditableNode) o;
				for (IExpandNode node : expandedDT) {
					// Root nodes are not returned; their children are added to the table node o,
					// and every non-root node is returned for the caller to append.
					if (node.isRoot()) {
						table.addChildren(node.getChildren());
						continue;
					}
					result.add(node);
				}
			}
			return result;
		} finally {
			pcsLogger.Stop();
		}	
	}
	/**
	 * Maps each requested tag through TagToAttribute.lookup and files each resulting name as a bus
	 * attribute, or for any other AttributeType as a bus value. The contains checks keep each name
	 * once, so two tags that resolve to the same name add it a single time.
	 */
	private void setBusAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> atts) {
		for(String att: atts) {
			for (AttributeName an : TagToAttribute.lookup(att)) {
				if(an.Type == AttributeType.Attribute) {
					if(!options.busAttributes.contains(an.Name))
						options.busAttributes.add(an.Name);
				}else {
					if(!options.busValues.contains(an.Name))
						options.busValues.add(an.Name);
				}
			}
		}
	}
	/**
	 * Relationship counterpart of setBusAtts: fills relAttributes and relValues with the same
	 * duplicate check.
	 */
	private void setRelAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, List<String> atts) {
		for(String att: atts) {
			for (AttributeName an : TagToAttribute.lookup(att)) {
				if(an.Type == AttributeType.Attribute) {
					if(!options.relAttributes.contains(an.Name))
						options.relAttributes.add(an.Name);
				}else {
					if(!options.relValues.contains(an.Name))
						options.relValues.add(an.Name);
				}
			}
		}
	}
}
