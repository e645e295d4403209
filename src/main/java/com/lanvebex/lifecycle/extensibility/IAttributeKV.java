/*
 * Read-only key/value pair of strings, as listed by INode.getAttributes.
 */
package com.lanvebex.lifecycle.extensibility;

public interface IAttributeKV {
	public String getKey();
	public String getValue();
}
