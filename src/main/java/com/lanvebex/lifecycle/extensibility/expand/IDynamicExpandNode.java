/*
 * Package-private node contract: add or replace aggregate children, read the original children,
 * get or set a parent, test for aggregate root and mark cyclic.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.List;

interface IDynamicExpandNode
{
	void addChild(IAggregateExpandNode child);

	void addChildren(List<IAggregateExpandNode> children);

	void setChildren(List<IAggregateExpandNode> children);

	List<IExpandNode> getOriginalChildren();

	boolean isAggNodeRoot();

	void setIsCyclic();

	void setParentObject(IExpandNode object);

	IExpandNode getParentObject();
}
