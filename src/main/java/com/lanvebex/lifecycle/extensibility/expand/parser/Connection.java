/*
 * Holds one relation node and its source and target ids until they are wired; the constructor
 * casts the relation to IEditableNode, so any other node throws ClassCastException.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;

class Connection {

	public Connection(IExpandNode rel,
			String from,
			String to)
	{
		this.rel = (IEditableNode)rel;
		this.from = from;
		this.to = to;
	}

	public IEditableNode rel;
	public String from;
	public String to;

}
