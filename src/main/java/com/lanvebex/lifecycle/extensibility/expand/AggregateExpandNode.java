package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Wraps one node and merges the children that several providers report for it. Identity is the pid
 * alone: equals and hashCode use only getPid().
 */
class AggregateExpandNode implements IAggregateExpandNode, IDynamicExpandNode {
	private IExpandNode node;
	private List<IExpandNode> children = new ArrayList<>();
	private Set<String> childIds = new HashSet<>();
	private Set<UUID> expandProviders = new HashSet<>();
	// Indicates if node came from primary i.e. is primary.  Nodes can arrive from secondaries before primary
	private boolean isPrimary;
	// Optional if needed
	private IExpandNode parentObject = null;
	private boolean isCyclic = false;
	private boolean isFromRootExpand;

	public AggregateExpandNode(IExpandNode node, boolean isPrimary, boolean isFromRootExpand) {

		this.node = node;
		this.isPrimary = isPrimary;
		this.isFromRootExpand = isFromRootExpand;
	}

	/**
	 * Updates the aggregate node with the data from the primary 
	 * @param node
	 */
	public void updateFromPrimary(IExpandNode node) {
		// Once primary data has been taken, later calls change nothing, so the first primary node
		// wins.
		if (isPrimary)
			return;

		this.node = node;
		this.isPrimary = true;
	}
	/**
	 * Adds an expand provider to list of expand providers where this node came from
	 * @param uuid
	 */
	public void addExpandProvider(UUID uuid) {
		expandProviders.add(uuid);
	}

	public static AggregateExpandNode createFromRelNode(IExpandNode node) {
		// Marked as primary and as coming from a root expand, so isRoot() follows the wrapped
		// node's own flag.
		AggregateExpandNode aggNode = new AggregateExpandNode(node, true, true);

		return aggNode;
	}

	@Override
	public String getPid() {
		return node.getPid();
	}

	@Override
	public String getEnoviaType() {

		return node.getEnoviaType();
	}

	@Override
	public List<Integer> getCapabilites() {
		List<Integer> capabilites = node.getCapabilites();

		// A null list becomes a new empty list on every call, so anything added to it is not kept.
		return capabilites != null ? capabilites : new ArrayList<>();
	}

	@Override
	public Optional<Integer> getDefaultAction() {
		return node.getDefaultAction();
	}

	@Override
	public List<IAttributeKV> getAttributes() {
		List<IAttributeKV> attributes = node.getAttributes();
		return attributes != null ? attributes : new ArrayList<>();
	}

	@Override
	public boolean isRoot() {
		// Only a node that came from a root expand can be a root
		return isFromRootExpand?node.isRoot():false;
	}

	@Override
	public ExpandNodeType getType() {
		return node.getType();
	}

	@Override
	public List<IExpandNode> getChildren() {
		return children;
	}

	/**
	 * Adds a child
	 * @param node
	 */
	@Override
	public void addChild(IAggregateExpandNode node) {
		// Filter common children if any and add to list
		if (childIds.contains(node.getPid())) {
			// A child whose pid is already present is dropped, and the first one added is kept.
			return;
		} else {
			childIds.add(node.getPid());
			this.children.add(node);
		}
	}
	/**
	 * Adds children excluding ones that are common
	 * @param list
	 */
	@Override
	public void addChildren(List<IAggregateExpandNode> list) {
		// Filter common children and only add ones that are not common
		List<IExpandNode> uniqueNodes = list.stream().filter(l -> !childIds.contains(l.getPid())).collect(Collectors.toList());
		// Entries are filtered only against pids already held, so two entries with the same pid
		// inside list are both added.
		this.children.addAll(uniqueNodes);
		this.childIds.addAll(uniqueNodes.stream().map(g->g.getPid()).collect(Collectors.toList()));
	}
	/**
	 * Replaces children
	 */
	@Override
	public void setChildren(List<IAggregateExpandNode> list) {
		this.childIds.addAll(list.stream().map(g->g.getPid()).collect(Collectors.toList()));
		this.children = list.stream().map(IExpandNode.class::cast).collect(Collectors.toList());
	}

	/**
	 * Returns the children of the wrapped node
	 * @return
	 */
	@Override
	public List<IExpandNode> getOriginalChildren() {
		return node.getChildren();
	}
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IExpandNode) {
			// Matches any IExpandNode with the same pid, including the node this aggregate wraps.
			return getPid().equals(((IExpandNode)obj).getPid());
		}else {
			return false;
		}
	}
	@Override
	public int hashCode() {
		return getPid().hashCode();
	}


	@Override
	public List<UUID> getExpandProviders() {
		// A fresh list on each call. The order is unspecified because it comes from a HashSet.
		return expandProviders.stream().collect(Collectors.toList());
	}

	@Override
	public boolean isCycle() {
		return isCyclic;
	}

	@Override
	public void setParentObject(IExpandNode p) {
		this.parentObject = p;

	}

	@Override
	public IExpandNode getParentObject() {
		return parentObject;
	}

	@Override
	public void setIsCyclic() {
		this.isCyclic = true;

	}

	@Override
	public boolean isAggNodeRoot() {
		// Unlike isRoot(), this ignores isFromRootExpand and reports the wrapped node's flag
		// directly.
		return node.isRoot();
	}
}
