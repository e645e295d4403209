package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.collections.DistinctQueue;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.ILogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Work queue for one provider. It holds pids still to expand, with roots kept apart, plus the pids
 * already processed so they are not handed out again.
 */
class ExpandProviderBucket {
	// The unprocessed list is a collection to accumulate all unprocessed non-root objects
	private Queue<ExpandObjectData> unprocessed = new DistinctQueue<>();
	// The unprocessed roots are returned before any other unprocessed objects
	private List<ExpandObjectData> unprocessedRoots = new ArrayList<>();
	private Set<String> processed = new HashSet<>();
	private OperationProvider operationProvider;
	private int bucketId = 0;
	private IContext context;
	private OperationType opType;

	public ExpandProviderBucket(OperationProvider operationProvider, int id, IContext context, OperationType opType) {

		this.operationProvider = operationProvider;
		this.bucketId =  id;
		this.context = context;
		this.opType = opType;
	}

	/**
	 * Add the pid that has been processed to the collection
	 * @param pid
	 */
	public void addProcessed(String pid) {
		processed.add(pid);
	}

	/**
	 * Adds a list of pids to the processed collection
	 * @param pids
	 */
	public void addProcessedPids(List<String> pids) {
		for(String pid: pids) {
			this.processed.add(pid);
		}
	}

	/**
	 * Add the list of expand nodes to the processed collection
	 * @param nodes
	 */
	public void addProcessed(List<? extends IExpandNode> nodes) {
		for(IExpandNode n: nodes) {
			processed.add(n.getPid());
		}
	}

	public Object getProvider() {

		return operationProvider.getProvider();
	}
	public OperationProvider getOpProvider() {

		return operationProvider;
	}
	/**
	 * Adds the supported nodes to the unprocessed collection and returns the nodes that are not supported
	 * @param nodes
	 * @return
	 * @throws MatrixException
	 */
	public List<IExpandNode> addUnprocessed(List<? extends IExpandNode> nodes) throws MatrixException {
		List<IExpandNode> unsupportedNodes = new ArrayList<>();

		// Add new unprocessed that need expanding - before we add to the unprocessed we need to determine if we can support them or if they should
		// continue to other providers, so we filter out nodes
		for(IExpandNode n: nodes) {
			String type = n.getEnoviaType();
			Set<String> pidSet = new HashSet<>();
			pidSet.add(n.getPid());
			// Support is checked one pid at a time, so each node costs one isTypeSupported call.
			// Supported nodes are queued as non-roots.
			if (Loader.getInstance().isTypeSupported(operationProvider, context, opType, type, Optional.of(CapabilityConstant.Expand), Optional.of(pidSet))) {
				addUnprocessed(n.getPid(), n.getEnoviaType(), false);
			} else {
				unsupportedNodes.add(n);
			}
		}
		return unsupportedNodes;
	}
	/**
	 * Gets the collection of unprocessed with PID and also if it's a root or not
	 * Each time called it clears the collection
	 * @return
	 */
	public List<ExpandObjectData> getUnprocessed() {
		// If there are roots of unknowns return these first
		if (!unprocessedRoots.isEmpty()) {
			// A call returns either roots or non-roots, never both. Queued non-roots wait until a
			// call finds no roots.
			ArrayList<ExpandObjectData> values = new ArrayList<>(unprocessedRoots);
			unprocessedRoots.clear();
			return values;
		} else {
			// Filter all items in the unprocessed collection that have not been processed
			List<ExpandObjectData> items = new ArrayList<>();

			// Drains the queue completely, so each queued item is returned at most once unless it
			// is added again.
			while(!unprocessed.isEmpty()) {
				ExpandObjectData value = unprocessed.remove();

				// The processed check happens when the queue is drained, not when items are added.
				// Roots are never checked against processed.
				if(!processed.contains(value.pid)) {
					items.add(value);
				}
			}
			return items;
		}

	}
	public int getId() {
		return bucketId;
	}
	/**
	 * Adds an item to the unprocessed list or if it is a root to the root unprocessed
	 * @param pid
	 * @param type
	 * @param isRoot
	 */
	public void addUnprocessed(String pid, String type, boolean isRoot) {
		if (isRoot) {
			unprocessedRoots.add(new ExpandObjectData(pid, type, isRoot));
		} else {
			unprocessed.add(new ExpandObjectData(pid, type, isRoot));
		}
	}
	/**
	 * Returns true if there are still unprocessed objects
	 * @return
	 */
	public boolean haveUnprocessed() {
		// Also true when every queued item is already processed, in which case getUnprocessed()
		// can return an empty list.
		return !(unprocessed.isEmpty() && unprocessedRoots.isEmpty()) ;
	}
	public void debugDump(ILogger logger) {
	}
}
