/*
 * Tracks, for one operation provider, which nodes still wait to be expanded and which pids are
 * done. Callers queue nodes with addUnprocessed and mark results with the addProcessed variants.
 * For a list of child nodes, addUnprocessed first asks the Loader whether the provider supports
 * each node's type for the Expand capability. getUnprocessed returns pending root entries first,
 * on their own. Only on a later call does it return the queued non-root entries whose pids are not
 * yet processed.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.collections.DistinctQueue;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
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
 * Hold the information about which nodes a provider is supposed to handle and
 * the one that are already processed
 */
class ExpandProviderBucket {
    /**
     * Holds non-root entries, which are checked against processed only when drained, so a pid
     * marked processed after being queued is dropped at that point.
     */
    private Queue<ExpandObjectData> unprocessed = new DistinctQueue<>();
    private List<ExpandObjectData> unprocessedRoots = new ArrayList<>();
    private Set<String> processed = new HashSet<>();
    private IOperationProvider operationProvider;
    private int bucketId;
    private IContext context;
    private OperationType opType;

    public ExpandProviderBucket(IOperationProvider provider, int bucketId, IContext context, OperationType opType) {
        this.operationProvider = provider;
        this.bucketId = bucketId;
        this.context = context;
        this.opType = opType;

    }

    public void addProcessed(String pid) {
        processed.add(pid);

    }

    public void addProcessedPids(List<String> pids) {

        for (String pid : pids) {
            processed.add(pid);
        }
    }

    public void addProcessed(List<? extends IExpandNode> nodes) {

        for (IExpandNode node : nodes) {
            processed.add(node.getPid());
        }
    }

    public IOperationProvider getProvider() {

        return operationProvider;
    }

    /**
     * Queues the supported nodes as non-roots and returns the ones the provider cannot expand, so
     * the caller can handle them elsewhere. A MatrixException from the type check stops the loop,
     * and nodes queued before it stay queued.
     */
    public List<IExpandNode> addUnprocessed(List<? extends IExpandNode> nodes) throws MatrixException {
        List<IExpandNode> unsupportedChildren = new ArrayList<>();
        for (IExpandNode node : nodes) {
            String type = node.getEnoviaType();
            boolean isSupported = Loader.getInstance()
                .isTypeSupported(this.operationProvider, this.context, this.opType, type, Optional.of(CapabilityConstant.Expand));
            if (isSupported) {
                addUnprocessed(node.getPid(), node.getEnoviaType(), false);
            } else {
                unsupportedChildren.add(node);
            }
        }
        return unsupportedChildren;
    }
    
    public List<ExpandObjectData> getUnprocessed() {
        // Roots take priority: if any are pending, only they are returned, and the queue waits for
        // the next call.
        if (!unprocessedRoots.isEmpty()) {
            ArrayList<ExpandObjectData> tmp = new ArrayList<>(unprocessedRoots);
            unprocessedRoots.clear();
            return tmp;
        }
        List<ExpandObjectData> items = new ArrayList<>();
        // Drains the whole queue; entries whose pid is already processed are discarded rather than
        // kept.
        while (!unprocessed.isEmpty()) {
            ExpandObjectData item = unprocessed.remove();
            if (!processed.contains(item.pid)) {
                items.add(item);
            }
        }

        return items;
    }

    public int getId() {
        return bucketId;
    }

    public void addUnprocessed(String pid, String type, boolean isRoot) {
        if (isRoot) {
            unprocessedRoots.add(new ExpandObjectData(pid, type, isRoot));
        } else {
            unprocessed.add(new ExpandObjectData(pid, type, isRoot));
        }
    }

    public void debugDump(ILogger logger) {
    }

    /**
     * Counts queued entries before the processed filter, so this can be true while the next
     * getUnprocessed returns an empty list.
     */
    public boolean haveUnprocessed() {
        return !unprocessed.isEmpty() || !unprocessedRoots.isEmpty();
    }
}
