package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.List;

interface IDynamicExpandNode
	{
	// allow caller to modify the children of IExpandNode implementation
	// re-route children based on type & pid #'s
	void addChild(IAggregateExpandNode child);
	void addChildren(List<IAggregateExpandNode> child);
	void setChildren(List<IAggregateExpandNode> newChild);
	List<IExpandNode> getOriginalChildren();
	void setIsCyclic();
	
	void setParentObject(IExpandNode parent);
	IExpandNode getParentObject();

	}
