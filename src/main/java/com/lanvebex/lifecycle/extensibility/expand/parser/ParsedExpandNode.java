/*
 * Holds one node of a parsed expand result: its pid, type name, attribute list, children and the
 * capabilities worked out at construction. The constructor stores its inputs and then runs
 * initCaps. initCaps reads three attributes and, only for Duplicate or Branch operations, fills
 * the capability list and picks a default action. Children are tracked both as an ordered list and
 * as a set of pids, which addChild and addChildren check so that a pid is attached at most once
 * through them. Equality and hashing use only the pid.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Node of a parsed expand structure
 */
public class ParsedExpandNode implements IEditableNode, IExpandNode {
    private String pid;
    
    /**
     * Kept as the list the caller passed; addAttribute appends to it, so the list must support add
     * for that call to work.
     */
    List<IAttributeKV> attributes;
    private String enoviaType;
    private ExpandNodeType nodeType = ExpandNodeType.Object;
    private boolean isRoot;
    private List<IExpandNode> children = new ArrayList<>();
    /**
     * Pids of the attached children, kept next to children so that duplicate checks need not scan
     * the list.
     */
    private Set<String> childIds = new HashSet<>();
    private List<Integer> capabilites = new ArrayList<Integer>();

    /**
     * 0 means no default; initCaps replaces only a 0, so a non-zero value given to the constructor
     * wins.
     */
    Integer defaultAction = 0;

    public ParsedExpandNode(String pid, String enoviaType, List<IAttributeKV> attributes,
                            OperationType type, Optional<Integer> defaultAction) {
        
        this.pid = pid;
        this.attributes = attributes;
        this.enoviaType = enoviaType;
        // Set before initCaps runs so that its check for 0 sees the supplied value; Optional.of(0)
        // behaves the same as an empty Optional.
        if (defaultAction.isPresent())
            this.defaultAction = defaultAction.get();
        // Needs attributes to be non-null, because initCaps iterates over it.
        initCaps(type);
        
    }

    public ParsedExpandNode (String pid, String enoviaType, List<IAttributeKV> attributes, OperationType type) {
     this(pid, enoviaType, attributes, type, Optional.empty());
    }

    private void initCaps(OperationType type) {

        String isEmbeddedComponent = "";
        String isOnceInstantiable = "";
        String usage = "";
        // If a key appears more than once, the last value wins; a flag counts as set only when its
        // value is exactly the uppercase string TRUE.
        for ( IAttributeKV attribute : attributes) {
            if (attribute.getKey().equals("ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent"))
                isEmbeddedComponent = attribute.getValue();
            else if (attribute.getKey().equals("bo.PLMCoreRepReference.V_isOnceInstantiable"))
                isOnceInstantiable =  attribute.getValue();
            else if (attribute.getKey().equals("bo.PLMEntity.V_usage"))
                usage = attribute.getValue();
          
        }

        boolean isEmbedded = isEmbeddedComponent.equals("TRUE");
        boolean isInBundle = isOnceInstantiable.equals("TRUE");
        boolean is3DSolid = (usage.equals("3DPart") && enoviaType.equals("3DShape"));
        List<String> typesKeepingInstance = Arrays.asList("DIFLayout", "DIFSheet", "BundleFastener");
        // Once-instantiable nodes and the three listed types leave capability 2 out of the list
        // below.
        boolean keepsOriInstance = isInBundle || typesKeepingInstance.contains(enoviaType);

        // Example: Duplicate on a 3DShape with usage 3DPart that is not once instantiable gives
        // [1, 3, 2, 4, 5] with default 1. Branch on a DIFSheet gives [6, 3, 4] with default 6. Any
        // other operation leaves the list empty and the default unchanged.
        if (type == OperationType.Duplicate || type == OperationType.Branch ) {
            if (defaultAction == 0)
                defaultAction = type == OperationType.Duplicate ? 1 : 6;
            capabilites.add(type == OperationType.Duplicate ? 1 : 6);
            capabilites.add(3);
            if (!keepsOriInstance)
                capabilites.add(2);
            capabilites.add(4);
            if (isEmbedded || is3DSolid || isInBundle)
                capabilites.add(5);
        }
    }

    public void setCapabilities (List<Integer> capabilities) {
        this.capabilites  = capabilities;
    }
 
    
    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public String getEnoviaType() {
        return enoviaType;
    }
    @Override
    public List<Integer> getCapabilites() {
        return this.capabilites;
    }

    @Override
    public Optional<Integer> getDefaultAction() {
        // Holds 0 when no default was supplied and initCaps chose none.
        return Optional.of(defaultAction);
    }

    @Override
    public List<IAttributeKV> getAttributes() {
        return this.attributes;
    }

    @Override
    public boolean isRoot() {
        return isRoot;
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    @Override
    public ExpandNodeType getType() {
        return nodeType;
    }

    public void setType(ExpandNodeType type) {
        this.nodeType = type;
    }

    @Override
    public List<IExpandNode> getChildren() {
        // Returns the node's own list, not a copy.
        return this.children;
    }

    @Override
    public void addChild(IExpandNode child) {
        // Children are keyed by pid: when a child's pid is already known, it is dropped silently
        // and the first child with that pid is kept.
        if (childIds.contains(child.getPid()))
            return;
        childIds.add(child.getPid());
        this.children.add(child);
    }

    public void setChildren(List<IExpandNode> children) {
        
        // Records the new pids so that addChild and addChildren skip them later.
        this.childIds.addAll(children.stream().map(IExpandNode::getPid).collect(Collectors.toList()));
        // Builds a new list, so later changes to the argument do not reach this node.
        this.children = children.stream().map(a -> (IExpandNode)a).collect(Collectors.toList());
    }


    @Override
    public void addChildren(List<IExpandNode> children) {
        // Filters against the pids already recorded, then adds the remaining children and records
        // their pids.
        children = children.stream().filter(a-> !  this.childIds.contains(a.getPid())).collect(Collectors.toList());
        this.children.addAll(children);
        this.childIds.addAll(children.stream().map(IExpandNode::getPid).collect(Collectors.toList()));
    }

    @Override
    public boolean equals(Object o) {
        // Any IExpandNode with the same pid counts as equal, whatever its class or other fields;
        // this matches hashCode below.
        if (o instanceof IExpandNode) 
            return this.getPid().equals(((IExpandNode) o).getPid());
        return false;
    }

    @Override
    public int hashCode() {
        return this.getPid().hashCode();
    }

    public void setCapabilites(List<Integer> capabilites) {
        this.capabilites = capabilites;
    }

    public void setDefaultAction(Integer defaultAction) {
        this.defaultAction = defaultAction;
    }
    public void setAttributes(List<IAttributeKV> attributes) {
        this.attributes = attributes;
    }
    public void addAttribute(String key, String value) {
        this.attributes.add(new AttributeKV(key, value));
    }
}
