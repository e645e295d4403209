package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attribute select contains the list of attributes to return with each result object.
 * You can specify the attributes via the setters or using the append methods
 *
 */
public class AttributeSelect implements  IAttributeSelect, IAttributeSelectAppend{
	/**
	 * Relationship attributes to select
	 */
	List<String> rel = null;
	/**
	 * Object attributes to select
	 */
	List<String> bo= null;
	// attributes to be computed and set by the expand producer
	List<String> computeBo= null;

	public AttributeSelect() {

		// Uses OperationType.Invalid. init ignores the operation, so the defaults are the same as
		// for any other operation.
		init(OperationType.Invalid);
	}
	public AttributeSelect(OperationType op) {
		init(op);
	}

	/**
	 * Every list is a new mutable ArrayList, so the append methods work straight after
	 * construction.
	 */
	private void init(OperationType op) {
		// it may be the case to have set different defaults based on the operation, but for this example just add defaults
		// Add all the list of default Rel and BO attributes
		rel = new ArrayList<>(Arrays.asList("ds6w:type",  "ds6w:globalType", "TreeOrder"));
		bo = new ArrayList<>(Arrays.asList( "ds6w:type",  "ds6w:globalType", "ds6w:label", "ds6wg:revision",  "ds6w:status","ds6w:cadMaster","ds6w:project"));
		// -- List of Compute & Set attributes --
		computeBo = new ArrayList<>(Arrays.asList( "icon"));
	}

	/**
	 * Returns the list of Relationship attributes to return
	 */
	@Override
	public List<String> selectRel() {
		// Returns the live list, so a caller's changes alter what is selected.
		return rel;
	}
	/**
	 * Returns the list of Object attributes to return
	 */
	@Override
	public List<String> selectBO()  {
		return bo;
	}
	/**
	 * Returns the list of attributes that will be computed and set
	 */
	@Override
	public List<String> computeSelectBO() {

		return computeBo;
	}
	/**
	 * Set new BO select values.
	 * @param bo
	 */
	public void setBO(List<String> bo) {
		// Copied, so later appends don't touch the caller's list and still work when the caller
		// passes a fixed-size list.
		this.bo = new ArrayList<>(bo);
	}
	/**
	 * Set new compute attributes for BO
	 * @param cbo
	 */
	public void setComputeBO(List<String> cbo) {
		this.computeBo = new ArrayList<>(cbo);
	}
	/**
	 * Set new Rel select values.
	 * @param rel
	 */
	public void setRel(List<String> rel) {
		this.rel = rel;
	}
	/**
	 * Append to BO select attributes
	 */
	@Override
	public void appendBO(String value) {

		this.bo.add(value);
	}
	/**
	 * Append to BO select attribute list
	 */
	@Override
	public void appendBO(String[] values) {
		// A null array is ignored. A single null value passed to appendBO(String) is added as it
		// is.
		if (values == null)
			return;

		this.bo.addAll(Arrays.asList(values));
	}
	/**
	 * Append to REL select attribute list
	 */
	@Override
	public void appendRel(String value) {
		this.rel.add(value);
	}
	/**
	 * Append to REL select attribute list
	 */
	@Override
	public void appendRel(String[] values) {
		if (values == null)
			return;

		this.rel.addAll(Arrays.asList(values));
	}
	/**
	 * Append to compute list attributes
	 */
	@Override
	public void appendComputeBO(String value) {
		this.computeBo.add(value);
	}
}
