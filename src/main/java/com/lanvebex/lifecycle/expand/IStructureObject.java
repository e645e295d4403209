/*
 * Combines IExpandNode and IObject into a node that can take children, a string attribute map, a
 * default action code and a list of integer capabilities; isRoot is redeclared from a supertype.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;

import java.util.List;
import java.util.Map;

public interface IStructureObject extends IExpandNode,IObject
{
	@Override
	public abstract boolean isRoot();
	
	public abstract void addChild(IStructureObject child);
	
	public abstract Map<String, String> getAttributeMap();
	public abstract void setAttribute(String key,String value);
	
	public abstract void setDefaultAction(int action);

	public abstract void setCapabilites(List<Integer> capabilites);
}
