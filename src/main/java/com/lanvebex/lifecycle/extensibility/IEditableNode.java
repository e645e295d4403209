/*
 * Mutators matching INode's getters for capabilities, default action and attributes, plus
 * IExpandNode's children; addAttribute takes a name and a value rather than an IAttributeKV.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public interface IEditableNode {
	void addChild(IExpandNode node);
	void addChildren(List<IExpandNode> nodes);
	void setChildren(List<IExpandNode> nodes);
	void setCapabilites(List<Integer> capabilites);
	void setDefaultAction(Integer defaultAction);
	void setAttributes(List<IAttributeKV> attributes);
	void addAttribute(String attributeName, java.lang.String attributeValue);
}
