/*
 * Minimal object view used in validation: pid, type, and attribute lookup by name.
 */
package com.lanvebex.lifecycle.extensibility;

public interface IObject {
	public String getPid();
	public java.lang.String getEnoviaType();
	public java.lang.String getAttributeValue(java.lang.String attributeName);
}
