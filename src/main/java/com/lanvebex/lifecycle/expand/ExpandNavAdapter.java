/*
 * Builds the select clauses for expanding a set of root objects. Roots are first sorted into
 * groups keyed by implementation kind (physical, logical or dif_layout), chosen by the base type
 * each root is a kind of. Each group then gets common object and relationship selects,
 * kind-specific filters and finally the caller's own selects. The index and database variants
 * share the grouping step and differ only in the completion method. Groups come back in HashMap
 * order, so their order is not fixed.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

public class ExpandNavAdapter
{
	/**
	 * The database session used for every type lookup. It is held here and is not opened or closed
	 * here.
	 */
	Context _context;
	
	public ExpandNavAdapter(Context context)
	{
		_context = context;
	}
	
	/**
	 * The isKindOf checks run in a fixed order and the first match wins. Several base types share
	 * a kind: the three RFL references all map to logical, and the three DIF types map to
	 * dif_layout. A root matching none gets an empty key and an empty impl. It then lands in a
	 * group that no completion branch adds filters to.
	 */
	private HashMap<String, ExpandSelectClauseGroup> computeGroups(List<EnoviaID> roots)
	{
		//we need to split ids of input in the right groups
		HashMap<String, ExpandSelectClauseGroup> groups = new HashMap<String, ExpandSelectClauseGroup>();
		
		for (EnoviaID root : roots)
		{
			try
			{
				// A root whose lookup throws is printed and skipped while the others are still
				// grouped, so the result can hold fewer roots than the input.
				DomainObject obj = new DomainObject(root.toString());
				
				String type = obj.getType(_context);
				String groupId = "";
				String reftype = "";
				
				if (obj.isKindOf(_context, "VPMReference"))
				{
					groupId = "VPMReference";
				}
				else if (obj.isKindOf(_context, "RFLVPMLogicalReference"))
				{
					groupId = "RFLVPMLogicalReference";
				}
				else if (obj.isKindOf(_context, "RFLPLMFunctionalReference"))
				{
            		groupId = "RFLPLMFunctionalReference";
				}
				else if (obj.isKindOf(_context, "RFLPLMFlowReference"))
				{
					groupId = "RFLPLMFlowReference";
				}
				else if (obj.isKindOf(_context, "DIFLayout"))
				{
					groupId = "DIFLayout";
				}
				else if (obj.isKindOf(_context, "DIFSheet"))
				{
					groupId = "DIFSheet";
				}
				else if (obj.isKindOf(_context, "DIFView"))
				{
					groupId = "DIFView";
				}
				
				//map the matched base type to the implementation used for the group
				if (groupId.equals("VPMReference"))
				{
					reftype = "physical";
				}
				else if (groupId.equals("RFLVPMLogicalReference"))
				{
					reftype = "logical";
				}
				else if (groupId.equals("RFLPLMFunctionalReference"))
				{
					reftype = "logical";
				}
				else if (groupId.equals("RFLPLMFlowReference"))
				{
					reftype = "logical";
				}
				else if (groupId.equals("DIFLayout"))
				{
					reftype = "dif_layout";
				}
				else if (groupId.equals("DIFSheet"))
				{
					reftype = "dif_layout";
				}
				else if (groupId.equals("DIFView"))
				{
					reftype = "dif_layout";
				}
				
				// A group is created on the first root of its kind and takes that root's concrete
				// type as its reference type. Later roots of other concrete types join it
				// unchanged. For example, a VPMReference subtype followed by a plain VPMReference
				// both end in the physical group, labelled with the subtype.
				if (!groups.containsKey(reftype))
					groups.put(reftype, new ExpandSelectClauseGroup(reftype, type));
				
				groups.get(reftype).roots.add(root);
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
		
		return groups;
	}

	/**
	 * This is the index-query variant: group the roots, add the index selects and filters, then
	 * layer the caller's selects on top. Null caller lists are ignored. Because selects are sets,
	 * a caller entry equal to a common one is kept once.
	 */
	public List<ExpandSelectClauseGroup> getIndexSelectClause(List<EnoviaID> roots, List<String> propertiesBO, List<String> propertiesRel)
	{
		//we need to split ids of input in the right groups
		HashMap<String, ExpandSelectClauseGroup> groups = computeGroups(roots);
		
		for (ExpandSelectClauseGroup selects : groups.values()) completeSelectClauseForIndexQuery(selects);
		
		//finally we add mandatory properties from input
		for (ExpandSelectClauseGroup selects : groups.values())
		{
			selects.addSelectBO(propertiesBO);
			selects.addSelectRel(propertiesRel);
		}
		
		List<ExpandSelectClauseGroup> result = new ArrayList<ExpandSelectClauseGroup>();
		for (ExpandSelectClauseGroup selects : groups.values()) result.add(selects);
		
		return result;
	}

	/**
	 * This is the database-query variant. It matches getIndexSelectClause except that the
	 * completion step adds the database selects, the object type filters and the completion
	 * relations.
	 */
	public List<ExpandSelectClauseGroup> getDbSelectClause(List<EnoviaID> roots, List<String> propertiesBO, List<String> propertiesRel)
	{
		//we need to split ids of input in the right groups
		HashMap<String, ExpandSelectClauseGroup> tmpGroups = computeGroups(roots);
		
		//complete select clause for each type
		for (ExpandSelectClauseGroup selects : tmpGroups.values()) completeSelectClauseForDbQuery(selects);
		
		//finally we add mandatory properties from input
		for (ExpandSelectClauseGroup selects : tmpGroups.values())
		{
			selects.addSelectBO(propertiesBO);
			selects.addSelectRel(propertiesRel);
		}
		
		List<ExpandSelectClauseGroup> result = new ArrayList<ExpandSelectClauseGroup>();
		for (ExpandSelectClauseGroup selects : tmpGroups.values()) result.add(selects);
		
		return result;
	}
	
	/**
	 * Every kind gets the same common selects. Physical groups also get an iterative object filter
	 * on the document or part global types and exclude one relationship type. Logical groups
	 * restrict relationships to a fixed list of instance types, and names repeated in that list
	 * are stored once by the set. Dif_layout and ungrouped roots get only the common selects.
	 */
	private void completeSelectClauseForIndexQuery(ExpandSelectClauseGroup select)
	{
		//bo - common
		List<String> additionalBO = new ArrayList<String>();
		additionalBO.add("physicalid");
		additionalBO.add("ds6w:type");
		additionalBO.add("ds6w:identifier");
		additionalBO.add("ds6w:label");
		additionalBO.add("ds6w:responsible");
		additionalBO.add("ds6w:modified");
		additionalBO.add("ds6w:created");
		additionalBO.add("ds6w:status");
		additionalBO.add("ds6wg:PLMReference.V_isLastVersion");
		additionalBO.add("ds6w:cadMaster");
		additionalBO.add("ds6w:globalType");
		
		//rel - common
		List<String> additionalRel = new ArrayList<String>();
		additionalRel.add("physicalid");
		additionalRel.add("ds6w:type");
		additionalRel.add("ds6w:identifier");
		additionalRel.add("ds6w:label");
		additionalRel.add("ro.plminstance.V_treeorder");
		
		select.addSelectBO(additionalBO);
		select.addSelectRel(additionalRel);
		
		if (select.impl.equals("physical"))
		{
			select.addExpandParameter("iterative_filter_query_bo", "[ds6w:globalType]:\"ds6w:Document\" OR [ds6w:globalType]:\"ds6w:Part\"");
			
			List<String> excludeType = new ArrayList<String>();
			excludeType.add("XCADBaseDependency");
			
			select.addNoTypeFilterRel(excludeType);
		}
		
		if (select.impl.equals("logical"))
		{
			List<String> filterTypeRel = new ArrayList<String>();
			filterTypeRel.add("RFLPLMFunctionalInstance");
			filterTypeRel.add("RFLPLMFlowExpositionInstance");
			filterTypeRel.add("RFLPLMFlowInstance");
			filterTypeRel.add("RFLPLMFunctionalRepInstance");
			filterTypeRel.add("RFLVPMLogicalInstance");
			filterTypeRel.add("RFLVPMSystemTypeExpositionInstance");
			filterTypeRel.add("RFLVPMSystemTypeInstance");
			filterTypeRel.add("RFLVPMLogicalRepInstance");
			filterTypeRel.add("RFLVPMLogical3DRepInstance");
			filterTypeRel.add("RFLPLMFlowInstance");
			filterTypeRel.add("RFLVPMSystemTypeInstance");
			
			select.addTypeFilterRel(filterTypeRel);
		}
	}
	
	/**
	 * Physical groups alone get the embedded-component select. They keep only VPMReference and
	 * VPMRepReference objects and exclude three relationship types. Logical groups get the same
	 * relationship list as the index variant, plus a DIFAttachedPresentation completion for each
	 * logical base type. Dif_layout groups accept any object type through the * filter, but
	 * exclude three object types and the same three relationship types.
	 */
	private void completeSelectClauseForDbQuery(ExpandSelectClauseGroup select)
	{
		//bo - common
		List<String> additionalBO = new ArrayList<String>();
		additionalBO.add("physicalid");
		additionalBO.add("ds6w:type");
		additionalBO.add("ds6w:identifier");
		additionalBO.add("interface");
		additionalBO.add("ds6w:label");
		additionalBO.add("ds6w:responsible");
		additionalBO.add("ds6w:modified");
		additionalBO.add("ds6w:created");
		additionalBO.add("ds6w:status");
		additionalBO.add("ds6wg:PLMReference.V_isLastVersion");
		additionalBO.add("ds6wg:PLMEntity.V_usage");
		additionalBO.add("ds6w:cadMaster");
		
		//physical only
		if (select.impl.equals("physical"))
		{
			additionalBO.add("ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent");
		}
		
		additionalBO.add("ds6wg:PLMCoreRepReference.V_isOnceInstantiable");
		
		//rel - common
		List<String> additionalRel = new ArrayList<String>();
		additionalRel.add("physicalid");
		additionalRel.add("ds6w:type");
		additionalRel.add("ds6w:identifier");
		additionalRel.add("ds6w:label");
		additionalRel.add("ro.plminstance.V_treeorder");
		
		select.addSelectBO(additionalBO);
		select.addSelectRel(additionalRel);
		
		if (select.impl.equals("physical"))
		{
			List<String> filterTypeBO = new ArrayList<String>();
			filterTypeBO.add("VPMReference");
			filterTypeBO.add("VPMRepReference");
			
			select.addTypeFilerBO(filterTypeBO);
			
			List<String> excludeType = new ArrayList<String>();
			excludeType.add("XCADBaseDependency");
			excludeType.add("XCADComposition");
			excludeType.add("XCADItem");
			
			select.addNoTypeFilterRel(excludeType);
		}
		
		if (select.impl.equals("logical"))
		{
			List<String> filterTypeRel = new ArrayList<String>();
			filterTypeRel.add("RFLPLMFunctionalInstance");
			filterTypeRel.add("RFLPLMFlowExpositionInstance");
			filterTypeRel.add("RFLPLMFlowInstance");
			filterTypeRel.add("RFLPLMFunctionalRepInstance");
			filterTypeRel.add("RFLVPMLogicalInstance");
			filterTypeRel.add("RFLVPMSystemTypeExpositionInstance");
			filterTypeRel.add("RFLVPMSystemTypeInstance");
			filterTypeRel.add("RFLVPMLogicalRepInstance");
			filterTypeRel.add("RFLVPMLogical3DRepInstance");
			filterTypeRel.add("RFLPLMFlowInstance");
			filterTypeRel.add("RFLVPMSystemTypeInstance");
			
			select.addTypeFilterRel(filterTypeRel);
			
			select.addCompletionForType("RFLVPMLogicalReference", "DIFAttachedPresentation");
			select.addCompletionForType("RFLPLMFunctionalReference", "DIFAttachedPresentation");
			select.addCompletionForType("RFLPLMFlowReference", "DIFAttachedPresentation");
		}
		
		if (select.impl.equals("dif_layout"))
		{
			List<String> filterTypeBO = new ArrayList<String>();
			filterTypeBO.add("*");
			
			select.addTypeFilerBO(filterTypeBO);
			
			List<String> excludeType = new ArrayList<String>();
			excludeType.add("XCADBaseDependency");
			excludeType.add("XCADComposition");
			excludeType.add("XCADItem");
			
			select.addNoTypeFilterRel(excludeType);
			
			List<String> excludeTypeBO = new ArrayList<String>();
			excludeTypeBO.add("DIFBackgroundViewRep");
			excludeTypeBO.add("DIFViewStream");
			excludeTypeBO.add("GenericPLMItem");
			
			select.addNoTypeFilerBO(excludeTypeBO);
		}
	}
}
