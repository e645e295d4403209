/*
 * Navigates XCADItem links between a family or model representation and its item representations,
 * returning physical ids. The public getters call getPointedObjects, which follows links leaving
 * the object, or getPointingObjects, which follows links arriving at it. Both turn optional origin
 * and active-flag values into attribute criteria and pass them to getRelatedObjects. That method
 * runs one select query on the single object and reads link ids, far-end ids and link attributes
 * as parallel lists. It keeps each link that matches every criterion and, when asked, whose active
 * flag is "TRUE", and callers return the resulting link-to-object map, turn it into a set, or
 * reduce it to one id.
 */
package com.lanvebex.vplm.xcad.family.nav.impl.v1;

import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;
import com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds no instance state, since every field is static final, so each call depends only on its
 * arguments and the database context.
 */
public class VPLMXCADFamilyModelRepNav implements IVPLMXCADFamilyModelRepNav{

	protected static final String ATTR_SEPARATOR 				= ".";
	protected static final String ITEM_LINK_TYPE				= "XCADItem";		// link type
	protected static final String CAD_LINK_TYPE_ATTR_NAME			= "Is_ActiveItem";	// link attr name
	protected static final String CAD_ORIGIN_ATTR_NAME			= "V_CADOrigin";	// link attr name
	protected static final String CAD_MAPPING_ATTR_NAME			= "V_CADMapping";	// link attr name
	/**
	 * The separator joins link type and attribute name, so this gives "XCADItem.Is_ActiveItem" and
	 * the next two give "XCADItem.V_CADOrigin" and "XCADItem.V_CADMapping"; these qualified names
	 * go inside attribute[...] selectables and also serve as criteria map keys.
	 */
	protected static final String CAD_LINK_TYPE				= ITEM_LINK_TYPE 		    + ATTR_SEPARATOR + CAD_LINK_TYPE_ATTR_NAME;
	protected static final String CAD_ORIGIN				= ITEM_LINK_TYPE 		    + ATTR_SEPARATOR + CAD_ORIGIN_ATTR_NAME;
	protected static final String CAD_MAPPING				= ITEM_LINK_TYPE 		    + ATTR_SEPARATOR + CAD_MAPPING_ATTR_NAME;

	protected static final List<String> SELECTABLES = Arrays.asList(new String[] { "physicalid",
			"attribute[" + CAD_LINK_TYPE + "]","attribute[" + CAD_ORIGIN + "]","attribute[" + CAD_MAPPING + "]"
	}); 
	protected static final String FROM					= "from";
	protected static final String TO					= "to";
	protected static final String MAPPING_VERSION				= "ver";
	protected static final String MAPPING_VERSION_VALUE			= "1.0";
	protected static final String MAPPING_DOC_ID				= "DocId";
	protected static final String MAPPING_CAD_UUID				= "CADUuid";

	private static final XLogger mlogger = XLoggerFactory.getXLogger(VPLMXCADFamilyModelRepNav.class);  

	/**
	 * Passes empty origin and active values, so no criteria are built and every XCADItem link
	 * leaving the object counts; link ids are dropped and only distinct item ids kept, giving an
	 * empty set rather than null when nothing is linked.
	 */
	@Override
	public Set<String> getItems(Context inContext, final String iFamilyOrModelRepId) throws VPLMXCADFamilyModelerException {
		String lCADOrigin="";
		String lCADActive="";
		Set<String> ldoFromItemRepSet = new HashSet<String>();
		Map<String, String> ldoItemRepMap = getPointedObjects(inContext, iFamilyOrModelRepId, lCADOrigin, lCADActive, false);

		if (ldoItemRepMap != null) {
			Set<Entry<String, String>> ldoEntries = ldoItemRepMap.entrySet();
			for (Entry<String, String> ldoEntry : ldoEntries) {
				ldoFromItemRepSet.add(ldoEntry.getValue());
			}
		}

		return ldoFromItemRepSet;    
	}

	/**
	 * Same navigation as getItems, but returns the link-id to item-id map as is, which is null
	 * when no link is found, so callers must check for null.
	 */
	public Map<String, String> getItemsWithRel(Context inContext, final String iFamilyOrModelRepId) throws VPLMXCADFamilyModelerException {
		String lCADOrigin="";
		String lCADActive="";
		Set<String> ldoFromItemRepSet = new HashSet<String>();
		Map<String, String> ldoItemRepMap = getPointedObjects(inContext, iFamilyOrModelRepId, lCADOrigin, lCADActive, false);

		return ldoItemRepMap;
	}

	/**
	 * Asks only for links whose Is_ActiveItem value is exactly "TRUE" and returns the item id of
	 * the last entry iterated, or an empty string when none is active; with several active links
	 * the choice follows HashMap iteration order.
	 */
	public String getActiveItem(Context inContext, final String iFamilyOrModelRepId) throws VPLMXCADFamilyModelerException {
		String lCADOrigin="";
		String lCADActive="";

		String ldoActiveItemRepMap = "";
		//get active only objects...
		Map<String, String> ldomap = getPointedObjects(inContext, iFamilyOrModelRepId, lCADOrigin, lCADActive, true);
		if (ldomap != null) {
			Set<Entry<String, String>> ldoEntries = ldomap.entrySet();
			for (Entry<String, String> ldoEntry : ldoEntries) {
				// returns last entry found.
				ldoActiveItemRepMap = ldoEntry.getValue();
			}
		}
		return ldoActiveItemRepMap;
	}

	/**
	 * Follows XCADItem links arriving at the item rep back to their source and returns one source
	 * id, the last one iterated, or an empty string when no link points at the item.
	 */
	@Override
	public String getFamilyModel(Context inContext, final String iItemRepId) throws VPLMXCADFamilyModelerException {
		String lCADOrigin="";
		String lCADActive="";

		String lMasterId="";

		// get item's Family or ModelRep
		Map<String,String> ldoFromMaster = getPointingObjects(inContext, iItemRepId, lCADOrigin, lCADActive);   		
		if (ldoFromMaster != null) {
			Set<Entry<String, String>> ldoEntries = ldoFromMaster.entrySet();
			for (Entry<String, String> ldoEntry : ldoEntries) {
				lMasterId = ldoEntry.getValue();
			}
		}
		return lMasterId;
	}

	/**
	 *   gets the Item Rep objects pointed at from the Family or Representation
	 * @param inContext
	 * @param iFamilyOrModelRepId
	 * @param iCADOrigin
	 * @param iIsActive
	 * @param iActiveOnly
	 * @return
	 * @throws VPLMXCADFamilyModelerException
	 */
	private Map<String,String> getPointedObjects(Context inContext, final String iFamilyOrModelRepId, final String iCADOrigin, final String iIsActive, final boolean iActiveOnly) throws VPLMXCADFamilyModelerException {
		// Only context, id and origin are null-checked; origin and active values become criteria
		// only when non-empty, so the empty strings passed by the public methods add no filter.
		if ((null != inContext) && (null != iFamilyOrModelRepId) && (null != iCADOrigin)) {
			Map<String, String> linkCriteria = new HashMap<String, String>();			
			if (null != iCADOrigin && !iCADOrigin.isEmpty()) {
				linkCriteria.put(CAD_ORIGIN, iCADOrigin);
			}
			if (null != iIsActive && !iIsActive.isEmpty()) {
				linkCriteria.put(CAD_LINK_TYPE, iIsActive);
			}

			return getRelatedObjects(inContext, true, iFamilyOrModelRepId, linkCriteria, iActiveOnly);
		} else {
			throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		}
	}

	/**
	 *   gets the Family or Representation objects pointing at the item rep
	 * @param inContext
	 * @param iItemRepId
	 * @param iCADOrigin
	 * @param iIsActive
	 * @return
	 * @throws VPLMXCADFamilyModelerException
	 */
	private Map<String,String> getPointingObjects(Context inContext, final String iItemRepId, final String iCADOrigin, final String iIsActive) throws VPLMXCADFamilyModelerException {
		// Mirrors getPointedObjects but reads links from the item side (isFrom false) and never
		// asks for active-only filtering.
		if ((null != inContext) && (null != iItemRepId) && (null != iCADOrigin)) {
			Map<String, String> linkCriteria = new HashMap<String, String>();			
			if (null != iCADOrigin && !iCADOrigin.isEmpty()) {
				linkCriteria.put(CAD_ORIGIN, iCADOrigin);
			}
			if (null != iIsActive && !iIsActive.isEmpty()) {
				linkCriteria.put(CAD_LINK_TYPE, iIsActive);
			}

			return getRelatedObjects(inContext, false, iItemRepId, linkCriteria, false);
		} else {
			throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		}
	}

	/**
	 *   parse the link map for atribute name and value pair and selects the related objects through the item links
	 *   it is user responsability to provide valid attribute name
	 * @param inLinkMap   - attribute name and value to find
	 * @param iActivePresent   - keep only links flagged as active
	 * @return  map of link physical ids to related object physical ids, or null if none found
	 */
	private Map <String,String> getRelatedObjects(Context inContext, final Boolean isFrom,  final String iFamilyOrModelRepId, final Map<String, String> inLinkMap, final boolean iActivePresent) throws VPLMXCADFamilyModelerException {
		Map <String,String> lOjectsMap = null;

		if ((null != inContext) && (null != isFrom) && (null != iFamilyOrModelRepId) && (null != inLinkMap)) {
			String ajFamilyOrModelRepId[] = {iFamilyOrModelRepId};
			// Picks the link side to read and the far end to reach: isFrom true gives
			// {"from","to"}, so selectables become "from[XCADItem].physicalid" and
			// "from[XCADItem].to.physicalid"; false gives {"to","from"} and
			// "to[XCADItem].from.physicalid".
			String acRelName[] = {(isFrom)?FROM:TO, ((isFrom)?TO:FROM)};

			Map <String,String> ldoExpKeys = null;
			List<String> lSelectables = new ArrayList<String>();
			String lRelPhysicalId = acRelName[0] + "[" + ITEM_LINK_TYPE + "]." + "physicalid";
			String lPointedObjectPhysicalId = acRelName[0] + "[" + ITEM_LINK_TYPE + "]." + acRelName[1] + "." + "physicalid";
			lSelectables.add(lRelPhysicalId);
			lSelectables.add(lPointedObjectPhysicalId);

			// The active flag is selected even when no criterion names it, because the active-only
			// filter below reads it per link.
			String isActiveFromRel = acRelName[0] + "[" + ITEM_LINK_TYPE + "]." + "attribute[" + CAD_LINK_TYPE + "]";  
			lSelectables.add(isActiveFromRel);
			mlogger.debug(" ******************  CAD_LINK_TYPE *********" + CAD_LINK_TYPE);
			mlogger.debug(" ******************  Attibute String *********" + isActiveFromRel);
			
			Set attrs = inLinkMap.entrySet();
			Iterator attrItr = attrs.iterator();
			while(attrItr.hasNext())
			{
				Entry<String, String> attr = (Entry<String, String>) attrItr.next();
				// Each criterion adds a per-link attribute selectable, and ldoExpKeys records
				// which selectable holds it so the matching loop can look the value up; ldoExpKeys
				// stays null with no criteria, when that loop never runs.
				String curr = acRelName[0] + "[" + ITEM_LINK_TYPE + "]." + "attribute[" + attr.getKey() + "]";
				lSelectables.add(curr);

				if (null == ldoExpKeys) {
					ldoExpKeys = new HashMap <String,String>();
				}
				ldoExpKeys.put(attr.getKey(), curr);
			}

			try {
				// The query covers only the input id; each selectable yields a list with one entry
				// per XCADItem link, and entries at the same index describe the same link.
				for (Iterator lexpandItor = BusinessObject.getSelectBusinessObjectData(
						inContext, 
						ajFamilyOrModelRepId,
						StringList.create(lSelectables)
						).iterator(); lexpandItor.hasNext();)
				{
					BusinessObjectWithSelect ldoExp = (BusinessObjectWithSelect) lexpandItor.next();
					final StringList lRelPhysicalIds = ldoExp.getSelectDataList(lRelPhysicalId);
					final StringList lPointedObjectPhysicalIds = ldoExp.getSelectDataList(lPointedObjectPhysicalId);
					final StringList isActiveFromRels = ldoExp.getSelectDataList(isActiveFromRel);
					if (isActiveFromRels != null)  
						mlogger.debug(" ******************  isActiveFromRel *********" + isActiveFromRels.toString());
					if ((null != lRelPhysicalIds) && (null != lPointedObjectPhysicalIds)) {
						for(int idx=0; idx<lRelPhysicalIds.size(); ++idx )
						{
							String curRelPhysId = (String)lRelPhysicalIds.get(idx);
							String curPointedPhysId = (String)lPointedObjectPhysicalIds.get(idx);
							// A link whose far-end id entry is null is skipped entirely.
							if (null != curPointedPhysId) {
								boolean isMatching = true;
								boolean isActiveMatch = false;
								
								// Each criterion value must equal the link's attribute at the same
								// index; the loop stops at the first mismatch, and with no
								// criteria isMatching stays true so every link passes.
								for (Entry<String, String> linkCriteria : inLinkMap.entrySet()) {
									isMatching = inLinkMap.get(linkCriteria.getKey()).equals(ldoExp.getSelectDataList(ldoExpKeys.get(linkCriteria.getKey())).get(idx));
									if (!isMatching) break; // use break to exit to avoid unecessary checks
								}
								
								// In active-only mode a link qualifies only if its flag reads
								// exactly "TRUE"; any other value, or a missing flag list, leaves
								// isActiveMatch false.
								if (iActivePresent)  //if active only
								{ 
									if (isActiveFromRels != null)
									{
										String currActive = (String)isActiveFromRels.get(idx);
										if (currActive.equals("TRUE")) isActiveMatch = true;									
									}								
								}
								else
									isActiveMatch = true;  //if we don't care about active
								
								if (isMatching && isActiveMatch) {
									if (null == lOjectsMap) {
										lOjectsMap = new HashMap<String,String>();
									}     								
									// Keyed by link id, so two links to the same object both
									// appear; the map is created on the first match, leaving it
									// null when nothing matches.
									lOjectsMap.put(curRelPhysId, curPointedPhysId);
								}
							}
						}
					}

				}
			}
			catch (MatrixException ldoExexp) {
				// Database errors are rethrown as an UNKNOWN_ERROR modeler exception carrying a
				// fixed message.
				throw new VPLMXCADFamilyModelerException("Retrieve dependency link failed", VPLMXCADFamilyModelerException.ExceptionType.UNKNOWN_ERROR);
			}
		} else {
			throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		}

		return lOjectsMap;
	}
}
