/*
 * Expands product structures for a list of object ids into one combined result, using settings
 * from an expand profile. Each call takes options from the profile, copies the requested operation
 * type onto them, and adds the attribute names that the caller's business-object and relation
 * selection tags map to. It then runs BOExpand once per id and gathers every result. Without a
 * profile argument, the full-structure profile is used.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public class ProductExpand implements IExpandProvider {
	
	private IProductExpandProfile expandProfile;
	
	public ProductExpand() 
	{
		this.expandProfile = new ProductExpandFullStructureProfile();
	}
	
	public ProductExpand(IProductExpandProfile expandProfile) {
		this.expandProfile = expandProfile;
	}

	@Override
	public ExpandResult expand(Context context, List<String> objectIds, ExpandOptions requestedOptions,
			IAttributeSelect select, List<ExpandOptionValue> customOptionValues) {
		matrix.db.Context mxContext = context;
		BOExpand expander = new BOExpand(mxContext, new Logger());
		// In both profiles shown, each call builds new options, so the edits below do not pile up
		// across calls.
		com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOpt = expandProfile.getExpandOptions();
		expandOpt.operationType = requestedOptions.operationType;
		setBusAtts(expandOpt, select.selectBO());
		setRelAtts(expandOpt, select.selectRel());
		List allBtrs = new ArrayList<>();
		try {
			for (String sourceId : objectIds) {
				// Each id is parsed into an EnoviaID, and results are appended in input order. A
				// bad id or a failed expand leaves the loop at once.
				allBtrs.addAll(expander.expand(EnoviaID.parse(sourceId), expandOpt, true));
			}
			return new ExpandResult(allBtrs, -1);
		} catch (Exception e) {
			e.printStackTrace();
			return new ExpandResult(e.getMessage());
		}
	}

	@Override
	public Optional<List<ExpandOption>> getCustomOptions() {
		return Optional.empty();
	}
	
	/**
	 * One selection tag may map to several names. Names of type Attribute go to busAttributes and
	 * all others go to busValues. Each name is added once, even when several tags map to it.
	 */
	private void setBusAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions opt,
			List<String> selectBO) {
		for (String tag : selectBO) {
			for (AttributeName attr : TagToAttribute.lookup(tag)) {
				if (attr.Type == AttributeType.Attribute) {
					if (!opt.busAttributes.contains(attr.Name)) {
						opt.busAttributes.add(attr.Name);
					}
				} else {
					if (!opt.busValues.contains(attr.Name)) {
						opt.busValues.add(attr.Name);
					}
				}
			}
		}
	}
	
	/**
	 * This makes the same split as setBusAtts, applied to the relation attribute and value lists.
	 */
	private void setRelAtts(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions opt,
			List<String> selectRel) {
		for (String tag : selectRel) {
			for (AttributeName attr : TagToAttribute.lookup(tag)) {
				if (attr.Type == AttributeType.Attribute) {
					if (!opt.relAttributes.contains(attr.Name)) {
						opt.relAttributes.add(attr.Name);
					}
				} else {
					if (!opt.relValues.contains(attr.Name)) {
						opt.relValues.add(attr.Name);
					}
				}
			}
		}
	}
}
