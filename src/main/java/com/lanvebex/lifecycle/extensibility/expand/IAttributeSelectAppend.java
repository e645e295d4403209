/*
 * Contract for appending selectable names, singly or as arrays, to BO, Rel and ComputeBO groups.
 */
package com.lanvebex.lifecycle.extensibility.expand;

public interface IAttributeSelectAppend {
	void appendBO(String selectable);
	void appendBO(String[] selectables);
	void appendRel(String selectable);
	void appendRel(String[] selectables);
	void appendComputeBO(String selectable);
}
