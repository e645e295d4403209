/*
 * Holds one group of expand roots with everything a query over them needs: kind, reference type
 * label, selects, include and exclude type filters, extra expand parameters and per-type
 * completion relations. Each collection is a set or map created empty in the constructors. As a
 * result, repeated additions collapse and no collection field starts null. The fields are public
 * and are filled through the add methods.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpandSelectClauseGroup
{
	/**
	 * Completion code compares this with equals, so it must be non-null before completion runs;
	 * only the two-argument constructor sets it.
	 */
	public String impl;
	public String reftype;
	
	public Set<EnoviaID> roots;
	
	public Set<String> typeFilterBO;
	public Set<String> typeFilterRel;
	public Set<String> selectBO;
	public Set<String> selectRel;
	public Set<String> computeSelectBO;
	
	public Set<String> noTypeFilterBO;
	public Set<String> noTypeFilterRel;
	
	public Map<String, String> otherExpandParameters;
	public Map<String, String> completeTypeWithSR;
	
	public ExpandSelectClauseGroup()
	{
		impl = null;
		reftype = null;
		
		roots = new HashSet<EnoviaID>();
		
		typeFilterBO = new HashSet<String>();
		typeFilterRel = new HashSet<String>();
		selectBO = new HashSet<String>();
		selectRel = new HashSet<String>();
		
		computeSelectBO = new HashSet<String>();
		
		noTypeFilterBO = new HashSet<String>();
		noTypeFilterRel = new HashSet<String>();
		
		otherExpandParameters = new HashMap<String, String>();
		completeTypeWithSR = new HashMap<String, String>();
	}
	
	public ExpandSelectClauseGroup(String implToUse, String referenceType)
	{
		impl = implToUse;
		reftype = referenceType;
		
		roots = new HashSet<EnoviaID>();
		
		typeFilterBO = new HashSet<String>();
		typeFilterRel = new HashSet<String>();
		selectBO = new HashSet<String>();
		selectRel = new HashSet<String>();
		
		computeSelectBO = new HashSet<String>();
		
		noTypeFilterBO = new HashSet<String>();
		noTypeFilterRel = new HashSet<String>();
		
		otherExpandParameters = new HashMap<String, String>();
		completeTypeWithSR = new HashMap<String, String>();
	}
	
	/**
	 * Only the iterative_filter_query_bo key is stored and any other key is dropped. A second call
	 * with that key replaces the earlier value.
	 */
	public void addExpandParameter(String key, String value)
	{
		if (key.equals("iterative_filter_query_bo")) otherExpandParameters.put("iterative_filter_query_bo", value);
	}
	
	public void addTypeFilerBO(List<String> types)
	{
		typeFilterBO.addAll(types);
	}
	
	public void addTypeFilterRel(List<String> types)
	{
		typeFilterRel.addAll(types);
	}
	
	public void addNoTypeFilerBO(List<String> types)
	{
		noTypeFilterBO.addAll(types);
	}
	
	public void addNoTypeFilterRel(List<String> types)
	{
		noTypeFilterRel.addAll(types);
	}
	
	public void addSelectBO(List<String> select)
	{
		// The list-taking select adders accept null. The type-filter adders call addAll directly,
		// so a null list throws NullPointerException there.
		if (select != null) selectBO.addAll(select);
	}
	
	public void addSelectBO(String select)
	{
		selectBO.add(select);
	}
	
	public void addSelectRel(List<String> select)
	{
		if (select != null) selectRel.addAll(select);
	}
	
	public void addSelectRel(String select)
	{
		selectRel.add(select);
	}
	
	public void addCompletionForType(String type, String relToAdd)
	{
		// Each type keeps one completion relation: a later call for the same type replaces the
		// earlier one.
		completeTypeWithSR.put(type, relToAdd);
	}
	
	public void addRoot(String id)
	{
		roots.add(EnoviaID.parse(id));
	}
	
	public void addComputeSelectBO(List<String> select)
	{
		computeSelectBO.addAll(select);
	}
	
	public void addTypeFilterRel(String type)
	{
		typeFilterRel.add(type);
	}
	public void addTypeFilterBO(String type)
	{
		typeFilterBO.add(type);
	}
	public void addNoTypeFilterRel(String type)
	{
		noTypeFilterRel.add(type);
	}
	public void addNoTypeFilterBO(String type)
	{
		noTypeFilterBO.add(type);
	}
}
