/*
 * Tree node produced by expansion: an INode that also reports whether it is a root, its
 * object-or-relation type and its child nodes.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public interface IExpandNode extends INode {
	public boolean isRoot();
	public ExpandNodeType getType();
	public List<IExpandNode> getChildren();
}
