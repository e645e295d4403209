/*
 * Wraps an expand node so that results from several expand providers can be merged into one tree
 * node, keyed by its pid. Identity, type, attributes and capabilities are read through to the
 * wrapped node. The merged child list, the provider request ids, the parent link and the cycle
 * flag are kept here and filled in by callers. A non-primary wrapper can be upgraded by
 * updateFromPrimary; once it is primary, the wrapped node no longer changes through that call.
 */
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

class AggregateExpandNode implements IAggregateExpandNode, IDynamicExpandNode {
    private IExpandNode node;
    private List<IExpandNode> children = new ArrayList<IExpandNode>();
    /**
     * Pids of the entries already in children; addChild and addChildren use it to skip a node
     * whose pid is already present.
     */
    private Set<String> childIds = new HashSet<String>();
    /**
     * Request ids of the providers that returned this node; being a set, a repeated id is recorded
     * once.
     */
    private Set<UUID> expandProviders = new HashSet<UUID>();
    private boolean isPrimary;
    private IExpandNode parentObject = null;
    private boolean isCyclic = false;

    public AggregateExpandNode(IExpandNode node, boolean isPrimary) {
        this.node = node;
        this.isPrimary = isPrimary;
    }

    /**
     * Swaps in the primary provider's node only while this wrapper is still non-primary; once
     * primary, later calls leave the node unchanged.
     */
    public void updateFromPrimary(IExpandNode node) {
        if (isPrimary) {
            return;
        }
        this.node = node;
        this.isPrimary = true;
    }

    public void addExpandProvider(UUID requestId) {
        expandProviders.add(requestId);
    }

    public static AggregateExpandNode createFromRelNode(IExpandNode node) {
        return new AggregateExpandNode(node, true);
    }

    @Override
    public String getPid() {
        return node.getPid();
    }

    @Override
    public String getEnoviaType() {
        return node.getEnoviaType();
    }

    /**
     * Falls back to a new empty list when the wrapped node returns null, so callers can iterate
     * without a null check.
     */
    @Override
    public List<Integer> getCapabilites() {
        List<Integer> result = node.getCapabilites();
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    @Override
    public Optional<Integer> getDefaultAction() {
        return node.getDefaultAction();
    }

    @Override
    public List<IAttributeKV> getAttributes() {
        List<IAttributeKV> result = node.getAttributes();
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    @Override
    public boolean isRoot() {
        return node.isRoot();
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
     * Children are matched by pid, not by identity: after pid P is present, adding a second
     * wrapper with pid P is ignored and the first one stays.
     */
    @Override
    public void addChild(IAggregateExpandNode node) {
        if (childIds.contains(node.getPid())) {
            return;
        }
        this.childIds.add(node.getPid());
        this.children.add(node);
    }

    @Override
    public void addChildren(List<IAggregateExpandNode> nodes) {
        List<IAggregateExpandNode> uniqueNodes = nodes
                .stream()
                .filter(node -> !childIds.contains(node.getPid()))
                .collect(Collectors.toList());

        this.children.addAll(uniqueNodes);
        this.childIds.addAll(uniqueNodes.stream().map(node -> node.getPid()).collect(Collectors.toList()));
    }

    @Override
    public void setChildren(List<IAggregateExpandNode> nodes) {
        this.childIds.addAll(nodes.stream().map(node -> node.getPid()).collect(Collectors.toList()));
        this.children = nodes.stream().map(i -> (IExpandNode) i).collect(Collectors.toList());
    }

    /**
     * Returns the wrapped node's own children, unlike getChildren, which returns the merged list
     * built here.
     */
    @Override
    public List<IExpandNode> getOriginalChildren() {
        return node.getChildren();
    }

    /**
     * Equal to any IExpandNode with the same pid, wrapper or not, and hashCode uses that pid too,
     * so hash sets and maps treat a wrapper and its wrapped node as one key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IExpandNode) {
            return this.getPid().equals(((IExpandNode) obj).getPid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getPid().hashCode();
    }

    /**
     * Copies the set into a new list on each call; the order follows the hash set, not the order
     * of the addExpandProvider calls.
     */
    @Override
    public List<UUID> getExpandProviders() {
        return expandProviders.stream().collect(Collectors.toList());
    }

    @Override
    public boolean isCycle() {
        return this.isCyclic;
    }

    @Override
    public void setParentObject(IExpandNode object) {
        this.parentObject = object;
    }

    @Override
    public IExpandNode getParentObject() {
        return this.parentObject;
    }

    /**
     * Only ever raises the flag; nothing here clears it.
     */
    @Override
    public void setIsCyclic() {
        this.isCyclic = true;
    }

}
