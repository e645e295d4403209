/*
 * Turns text into a list of expand nodes for an operation; the second overload also takes a
 * default action for the root.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public interface IExpandParser {
	public List<IExpandNode> parse(String text, OperationType operationType);	
	public List<IExpandNode> parse(String text, OperationType operationType, Integer rootDefaultAction);
}
