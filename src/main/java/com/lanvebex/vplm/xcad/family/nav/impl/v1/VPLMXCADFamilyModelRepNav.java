/*
 * Reads the family links around a CAD object and reports items, active items, family models,
 * family membership and ID stability. Most methods build select expressions over "XCADItem"
 * relations and run one bulk query through BusinessObject.getSelectBusinessObjectData. They then
 * pair the returned per-link value lists by index. getItems, getItemsWithRel and getActiveItem
 * follow outgoing links through getPointedObjects, and getFamilyModel follows incoming links
 * through getPointingObjects; both of these feed getRelatedObjects, which applies attribute
 * filters and an optional active-link check. areItemsIdStable instead sends one bulk request to
 * the mapping custom-data service, and every method turns back-end failures into
 * VPLMXCADFamilyModelerException.
 */
package com.lanvebex.vplm.xcad.family.nav.impl.v1;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IMappingXCADCustomDataServices;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.AuthoringServicesProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.xcad.family.nav.interfaces.IVPLMXCADFamilyModelRepNav;
import com.lanvebex.vplm.xcad.family.nav.utility.VPLMXCADFamilyModelerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds no instance state: every field is a static constant or the logger, so the methods share
 * nothing between calls.
 */
public class VPLMXCADFamilyModelRepNav implements IVPLMXCADFamilyModelRepNav {

	/**
	 * Joins a relation or interface name to an attribute name, for example "XCADItem" and
	 * "Is_ActiveItem" into "XCADItem.Is_ActiveItem", and also chains the segments of select paths.
	 */
	protected static final String ATTR_SEPARATOR = ".";
	
	// Relation
	protected static final String ITEM_LINK_TYPE = "XCADItem";
	protected static final String CAD_LINK_TYPE_ATTR_NAME ="Is_ActiveItem";
	protected static final String CAD_ORIGIN_ATTR_NAME ="V_CADOrigin";
	protected static final String CAD_MAPPING_ATTR_NAME ="V_CADMapping";
	// interface
	protected static final String ITEM_EXT  = "XCADItemExtension";
	protected static final String MODEL_NAME_ATTR_NAME  = "V_ModelName";
	protected static final String ITEM_ID_ATTR_NAME =  "V_ItemInternalID";
	protected static final String ITEM_NAME_ATTR_NAME = "V_ItemName";
	
	// Composite attr
	protected static final String CAD_LINK_TYPE = ITEM_LINK_TYPE + ATTR_SEPARATOR + CAD_LINK_TYPE_ATTR_NAME;
	/**
	 * Composite names like "XCADItem.V_CADOrigin" are the keys of the filter map that
	 * getRelatedObjects turns into attribute selects.
	 */
	protected static final String CAD_ORIGIN = ITEM_LINK_TYPE + ATTR_SEPARATOR + CAD_ORIGIN_ATTR_NAME;
	protected static final String CAD_MAPPING = ITEM_LINK_TYPE + ATTR_SEPARATOR + CAD_MAPPING_ATTR_NAME;
	/**
	 * Wraps each relation attribute in the attribute[...] select syntax, beside the plain
	 * "physicalid" select.
	 */
	protected static final List<String> SELECTABLES = Arrays.asList("physicalid", "attribute[" + CAD_LINK_TYPE + "]" , "attribute[" + CAD_ORIGIN + "]", "attribute[" + CAD_MAPPING + "]");
	
	/**
	 * Direction keywords of select paths: "from[XCADItem]" walks links leaving the queried object
	 * and ".to" reaches their far end, while "to[XCADItem]" and ".from" walk the opposite way.
	 */
	protected static final String FROM ="from";
	protected static final String TO ="to";
	
	protected static final String MAPPING_VERSION = "ver";
	protected static final String MAPPING_VERSION_VALUE = "1.0";
	protected static final String MAPPING_DOC_ID = "DocId";
	protected static final String MAPPING_CAD_UUID = "CADUuid";
	
	private static final XLogger mlogger = XLoggerFactory.getXLogger(VPLMXCADFamilyModelRepNav.class);	
	
	/**
	 * Empty origin and link type add no attribute filters, and activeOnly is false, so every
	 * outgoing XCADItem link with a target counts; only target pids are kept, so two links to the
	 * same item give one entry, and a null map gives an empty set.
	 */
	@Override
	public Set<String> getItems(Context context, String objectPid) throws VPLMXCADFamilyModelerException {
		String cadOrigin = "" ;
		String cadLinkType = "";
		Set<String> itemsPid = new HashSet<String>();
		Map<String, String> itemsMap = getPointedObjects(context, objectPid, cadOrigin, cadLinkType, false);
		if ( null != itemsMap) {
			for( Map.Entry<String, String> entry : itemsMap.entrySet()) {
				String itemPid = entry.getValue();
				itemsPid.add(itemPid);
			}
		}
		
		return itemsPid;
	}
	
	/**
	 * Returns the relation-pid to target-pid map as is, which is null rather than empty when no
	 * link matches.
	 */
	public Map<String, String> getItemsWithRel(Context context, String objectPid)
			throws VPLMXCADFamilyModelerException {
		String cadOrigin = "" ;
		String cadLinkType = "";
		Set<String> itemsPid = new HashSet<String>();
		return getPointedObjects(context, objectPid, cadOrigin, cadLinkType, false);
	}
	
	
	/**
	 * Result is keyed by relation pid, each value holding the keys ItemPid, IsActive, ModelName,
	 * ItemName and ItemInternalId for that link's target; only context is checked for null here.
	 */
	public Map<String, Map<String, String>> getItemsWithInfos(Context context, String objectPid)
			throws VPLMXCADFamilyModelerException {
		
		if ( null == context )
    		throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		
		Map<String, Map<String,String>> relPidItemInfos = new HashMap<String, Map<String,String>>();
		String sId [] = new String[] {objectPid};
		String sFromTo [] = new String[] {FROM, TO};
		
		Map<String,String> relAttributes = null;
		
		List<String> strList = new ArrayList<String>();
		// The order of these selects matters because the loop reads them back by index: 0 relation
		// pid, 1 target pid, 2 to 4 the target's XCADItemExtension attributes, e.g.
		// "from[XCADItem].to.attribute[XCADItemExtension.V_ModelName]".
		strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + "physicalid");
		strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + sFromTo[1] + ATTR_SEPARATOR + "physicalid");
		strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + sFromTo[1] + ATTR_SEPARATOR + "attribute["+ITEM_EXT+ATTR_SEPARATOR+MODEL_NAME_ATTR_NAME+"]");
		strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + sFromTo[1] + ATTR_SEPARATOR + "attribute["+ITEM_EXT+ATTR_SEPARATOR+ITEM_NAME_ATTR_NAME+"]");
		strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + sFromTo[1] + ATTR_SEPARATOR + "attribute["+ITEM_EXT+ATTR_SEPARATOR+ITEM_ID_ATTR_NAME+"]");

		// isActive
		String attrisActive = sFromTo[0] + "[" + ITEM_LINK_TYPE + "]" + ATTR_SEPARATOR + "attribute[" + CAD_LINK_TYPE + "]";
		// Gives "from[XCADItem].attribute[XCADItem.Is_ActiveItem]", the active flag stored on each
		// link itself.
		strList.add(attrisActive);
		mlogger.debug(" ******************  CAD_LINK_TYPE *********" + CAD_LINK_TYPE);
		mlogger.debug(" ******************  Attibute String *********" + attrisActive);		
		
		StringList objectSelectList = StringList.create(strList);
		
		try 
		{
    		for (Iterator iterator = BusinessObject.getSelectBusinessObjectData(context, sId, objectSelectList).iterator(); iterator.hasNext();)
    		 {
    			BusinessObjectWithSelect info = (BusinessObjectWithSelect) iterator.next();
				StringList relPidList = info.getSelectDataList(strList.get(0));
    			StringList itemPidList = info.getSelectDataList(strList.get(1));
    			StringList isActiveFromRelation = info.getSelectDataList(attrisActive);
				
    			StringList modelNameList = info.getSelectDataList(strList.get(2));
    			StringList itemNameList = info.getSelectDataList(strList.get(3));
    			StringList itemInternalIdList = info.getSelectDataList(strList.get(4));
    			
    			if (isActiveFromRelation != null) {
    				mlogger.debug(" ******************  isActiveFromRel *********" + isActiveFromRelation.toString());
    			}
    			
    			if ((null != relPidList) && (null != itemPidList)) {
    				
    				// The select lists are parallel: element i of each list describes the i-th
    				// link, so one index picks a relation, its target and that target's
    				// attributes.
    				for (int i = 0; i < relPidList.size(); i++) {
    					String relPid = relPidList.get(i);
    					String itemPid = itemPidList.get(i);
    					String modelName = modelNameList.get(i);
    					String itemName = itemNameList.get(i);
    					String itemInternalId = itemInternalIdList.get(i);
    					// IsActive is stored as null when the active-flag select returned no list.
    					String isActiveValue = (null != isActiveFromRelation) ? isActiveFromRelation.get(i) : null;
    					
    					Map<String,String> infoMap = new HashMap<String, String>();
    					infoMap.put("ItemPid", itemPid);
    					infoMap.put("IsActive", isActiveValue);
    					infoMap.put("ModelName",modelName);
    					infoMap.put("ItemName",itemName);
    					infoMap.put("ItemInternalId",itemInternalId);
    					
    					// Relation pids are unique per link, so each link gets its own info map.
    					relPidItemInfos.put(relPid, infoMap);
    				}
    			}
    		 }
    	} catch (MatrixException e) {
    		throw new VPLMXCADFamilyModelerException("Retrieve dependency link failed", VPLMXCADFamilyModelerException.ExceptionType.UNKNOWN_ERROR);
    	}
		
		return relPidItemInfos;
	}
	
	
	
	   // Get the active item of a model rep
	@Override
	public String getActiveItem(Context context, String objectPid)
			throws VPLMXCADFamilyModelerException {
		// With activeOnly true, only links whose Is_ActiveItem reads "TRUE" survive; the loop
		// keeps the value of the last entry in map iteration order and returns "" when no link
		// matches.
		String cadLinkType = "";
		String cadOrigin = "";
		String itemPid = "";
		Map<String, String> itemsMap = getPointedObjects(context, objectPid, cadOrigin, cadLinkType, true);
		if ( null != itemsMap) {
			for( Map.Entry<String, String> entry : itemsMap.entrySet()) {
				 itemPid = entry.getValue();
			}
		}
		return itemPid;
	}

	@Override
	public String getFamilyModel(Context context, String objectPid)
			throws VPLMXCADFamilyModelerException {
		// getPointingObjects walks incoming links, so the map values are the pids of the objects
		// at the "from" end; the last one iterated is returned, or "" when there is none.
		String cadLinkType = "";
		String cadOrigin = "";
		String familyModelPid = "";
		Map<String, String> itemsMap = getPointingObjects(context, objectPid, cadOrigin, cadLinkType);
		if ( null != itemsMap) {
			for( Map.Entry<String, String> entry : itemsMap.entrySet()) {
				familyModelPid = entry.getValue();
			}
		}
		return familyModelPid;
	}
	
	
	
	/**
	 * Reads every pid in one bulk select and maps each returned physicalid to whether its
	 * interface[XCADItemExtension] select reads "TRUE"; objects missing from the query result get
	 * no entry, and a null context or list throws INVALID_PARAMETER.
	 */
	public Map<String, Boolean> isFamilyItem(Context context, List<String> objectPids) throws VPLMXCADFamilyModelerException {
		if ( null == context || null == objectPids)
    		throw new VPLMXCADFamilyModelerException("Navigation failed on item ", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		
		mlogger.debug("Checking family item for objects having size {}",objectPids.size());
		Map<String, Boolean> bResult = new HashMap<String, Boolean>(objectPids.size());
		// The array has the list's exact size, so toArray fills it in place in list order.
		String tabPid [] = new String[objectPids.size()];
		objectPids.toArray(tabPid);
		
	    Map<String, String> result = null;
	    StringList objectSelectList = null ;    
		List<String> strList = new ArrayList<String>();
	    strList.add("physicalid");
		strList.add("interface["+ITEM_EXT+"]");
		objectSelectList = StringList.create(strList);
		
	    try {
    		for (Iterator iterator = BusinessObject.getSelectBusinessObjectData(context, tabPid, objectSelectList).iterator(); iterator.hasNext();)
    		 {
    			BusinessObjectWithSelect info = (BusinessObjectWithSelect) iterator.next();
    			StringList relPidList = info.getSelectDataList(strList.get(0));
    			StringList itemIsFamilyList = info.getSelectDataList(strList.get(1));
    			if ((null != relPidList) && (null != itemIsFamilyList)) {
    				for (int i = 0; i < relPidList.size(); i++) {
    					String currentPid = relPidList.get(i);
    					String family = itemIsFamilyList.get(i);
    					// Any value other than the exact string "TRUE" is stored as false.
    					if(family.equals("TRUE")) {
    						bResult.put(currentPid,true);
    					}else {
    						bResult.put(currentPid,false);
    					}	
    				}
    			}
    		 }
		} catch (MatrixException e) {
			e.printStackTrace();
			throw new VPLMXCADFamilyModelerException("Retrieve item info failed", VPLMXCADFamilyModelerException.ExceptionType.UNKNOWN_ERROR);
		}	
	    mlogger.debug("Checking family item for objects returns a map with size {}",bResult.size());
		return bResult;
	}

	

	/**
	 * Null cadOrigin is rejected while a null cadLinkType is only skipped; an empty string in
	 * either adds no filter, and true selects the outgoing direction.
	 */
	private Map<String, String> getPointedObjects(Context context, String objectPid, String cadOrigin, String cadLinkType, boolean activeOnly ) throws VPLMXCADFamilyModelerException {
		if ( null == context || null == objectPid || null == cadOrigin )
    		throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		
		Map<String, String> filters = new HashMap<String, String>();
		if ( null != cadOrigin && !cadOrigin.isEmpty())
			filters.put(CAD_ORIGIN, cadOrigin);
		if ( null != cadLinkType && !cadLinkType.isEmpty())
			filters.put(CAD_LINK_TYPE, cadLinkType);
			
		return getRelatedObjects(context, true, objectPid, filters, activeOnly);
	}
	
	/**
	 * Mirror of getPointedObjects for incoming links, always without the active-only check.
	 */
	private Map<String, String> getPointingObjects(Context context, String objectPid, String cadOrigin, String cadLinkType) throws VPLMXCADFamilyModelerException {
		if ( null == context || null == objectPid || null == cadOrigin )
    		throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		
		Map<String, String> filters = new HashMap<String, String>();
		if ( null != cadOrigin && !cadOrigin.isEmpty())
			filters.put(CAD_ORIGIN, cadOrigin);
		if ( null != cadLinkType && !cadLinkType.isEmpty())
			filters.put(CAD_LINK_TYPE, cadLinkType);
			
		return getRelatedObjects(context, false, objectPid, filters, false);
	}
	
	// Returns relation pid -> related object pid for XCADItem links matching all filters (and active, if requested)
	private Map<String, String> getRelatedObjects(Context context, Boolean from, String objectPid, Map<String, String> filters, boolean activeOnly) throws VPLMXCADFamilyModelerException {
		// from is a boxed Boolean, so it is checked for null before being unboxed below.
		if ( null == context || null == from || null == objectPid || null == filters)
    		throw new VPLMXCADFamilyModelerException("Navigation failed on Family/item", VPLMXCADFamilyModelerException.ExceptionType.INVALID_PARAMETER);
		
	    Map<String, String> result = null;
        String sId [] = new String[] {objectPid};
        // Element 0 is the side of the link the queried object sits on and element 1 the far end:
        // true gives {"from","to"} and "from[XCADItem].to.physicalid", false gives {"to","from"}
        // and "to[XCADItem].from.physicalid".
        String sFromTo [] = new String[] {(from) ? FROM : TO, (from) ? TO : FROM};

        Map<String, String> filterPath = null;
        
    	List<String> strList = new ArrayList<String>();
    	strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + "physicalid");
    	strList.add(sFromTo[0]+"["+ITEM_LINK_TYPE+"]" + ATTR_SEPARATOR + sFromTo[1] + ATTR_SEPARATOR + "physicalid");
    	
    	// isActive
    	String attrisActive = sFromTo[0] + "[" + ITEM_LINK_TYPE + "]" + ATTR_SEPARATOR + "attribute[" + CAD_LINK_TYPE + "]";
    	strList.add(attrisActive);
    	mlogger.debug(" ******************  CAD_LINK_TYPE *********" + CAD_LINK_TYPE);
    	mlogger.debug(" ******************  Attibute String *********" + attrisActive);
    
    	// Each filter adds its own select after the first three, and filterPath records which
    	// select string holds that attribute, e.g. key "XCADItem.V_CADOrigin" maps to
    	// "from[XCADItem].attribute[XCADItem.V_CADOrigin]", so the loop can fetch the i-th link's
    	// value later.
    	for (Map.Entry<String, String> entry : filters.entrySet()) {
    		String filterString = sFromTo[0] + "[" + ITEM_LINK_TYPE + "]" + ATTR_SEPARATOR + "attribute[" + entry.getKey() + "]";
    		strList.add(filterString);
    		if (null == filterPath) {
    			filterPath = new HashMap<String, String>();
    		}
    		filterPath.put(entry.getKey(), filterString);
    	}
    	
		

    	StringList objectSelectList = StringList.create(strList);
    	
    	try {
    		for (Iterator iterator = BusinessObject.getSelectBusinessObjectData(context, sId, objectSelectList).iterator(); iterator.hasNext();)
    		 {
    			BusinessObjectWithSelect info = (BusinessObjectWithSelect) iterator.next();
    			
    			StringList relIdList = info.getSelectDataList(strList.get(0));
    			StringList itemIdList = info.getSelectDataList(strList.get(1));
    			StringList isActiveFromRelation = info.getSelectDataList(attrisActive);
    			
    			if (isActiveFromRelation != null) {
    				mlogger.debug(" ******************  isActiveFromRel *********" + isActiveFromRelation.toString());
    			}
    			
    			if ((null != relIdList) && (null != itemIdList)) {
    				for (int i = 0; i < relIdList.size(); i++) {
    					String relId = relIdList.get(i);
    					String itemId = itemIdList.get(i);
    					// Links without a target pid are skipped entirely.
    					if (null != itemId) {
    						boolean toAdd = true;
    						boolean isActiveAdded = false;
    						
    						// A link passes only if every filter's expected value equals its own
    						// i-th value, and the first mismatch stops the check; with no filters
    						// toAdd stays true.
    						for (Map.Entry<String, String> entry : filters.entrySet()) {
    							toAdd = filters.get(entry.getKey()).equals(info.getSelectDataList(filterPath.get(entry.getKey())).get(i));
    							if (!toAdd) {
    								break;
    							}
    						}
    						// In active-only mode a link passes only when its Is_ActiveItem value
    						// is "TRUE", so a missing flag list rejects every link; otherwise the
    						// flag is ignored.
    						if (activeOnly)
    						{
    							if (null != isActiveFromRelation)
    							{
    							isActiveAdded = isActiveFromRelation.get(i).equals("TRUE");
 
    							}
    						} else {
    							isActiveAdded = true;
    						}
    						if (toAdd && isActiveAdded ) {
    							// The map is created only on the first match, so callers get null
    							// rather than an empty map when nothing passes and must check for
    							// it.
    							if (null == result) {
    								result = new HashMap<String,String>();
    							}
    							// Keyed by relation pid, so two links to the same target are both
    							// kept.
    							result.put(relId,itemId);
    						}
    					}
    				}
    			}
    		}
    	} catch (MatrixException e) {
    		throw new VPLMXCADFamilyModelerException("Retrieve dependency link failed", VPLMXCADFamilyModelerException.ExceptionType.UNKNOWN_ERROR);
    	}

	    return result;
	}

	/**
	 * The input maps item pid to CAD UUID; the result maps each item pid returned by the service
	 * to true only when its custom data for that UUID equals "StableLogicalId".
	 */
	public Map<String, Boolean> areItemsIdStable(Context context,Map<String,String> itemsLogicalId) throws VPLMXCADFamilyModelerException {
		
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		try {
			 IMappingXCADCustomDataServices mappingXCADCustomDataServices = AuthoringServicesProvider.getMappingXCADCustomDataServices();
			 Map<INavBusObject, Map<INavBusObject, List<String>>> request = new HashMap<>();
			 INavBusObject mapping = null;
			 IOxidService xidServiceApi = IdentificationServicesProvider.getOxidService();
		     INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

			// Pids are turned into Oxids so that each item can be wrapped as a navigation object
			// for the mapping service.
			List<Oxid> initialOxids = xidServiceApi.getOxidsFromPids(context, new ArrayList<>(itemsLogicalId.keySet()));
			for(Oxid oxid : initialOxids) {
					String itemPid = oxid.getPhysicalid();
					mapping = navBusProvider.createNavBusObject(context, oxid);
					// The request maps each navigation object to a one-entry map of itself to a
					// list holding its CAD UUID; if equal objects repeat, the first one is kept.
					if ( !request.containsKey(mapping) ) {
							String sCadUUId = itemsLogicalId.get(itemPid);
							Map<INavBusObject, List<String>> input = new HashMap<INavBusObject, List<String>>();
							List<String> customDatas = new ArrayList<>();
							customDatas.add(sCadUUId);
							input.put(mapping, customDatas);
							request.put(mapping, input);
					}
			}
		
			// One bulk call answers for all items; its reply has the same nested shape as the
			// request.
			Map<INavBusObject, Map<INavBusObject, Map<String, String>>> datas = mappingXCADCustomDataServices.getXCADCustomDatasBulk(context, request);
			for (INavBusObject key : datas.keySet()) {
				// The key is cast back to IOxIdentifiable to recover the item pid, and
				// datas.get(key).get(key) mirrors the request, where each object is its own inner
				// key.
				String itemPid = ((IOxIdentifiable) key).getOxid().getPhysicalid();
				String sCadUUID = itemsLogicalId.get(itemPid);
				String value = datas.get(key).get(key).get(sCadUUID);
				// A missing value counts as not stable.
				if ( (null != value) && value.equals("StableLogicalId")) {
					result.put(itemPid, true);
				}else {
					result.put(itemPid, false);
				}
				
			}
		} catch (Exception e) {
			// Any exception, including a null input map, is reported as UNKNOWN_ERROR.
			throw new VPLMXCADFamilyModelerException("Retrieve dependency link failed", VPLMXCADFamilyModelerException.ExceptionType.UNKNOWN_ERROR);
		}
	
		return result;
	}

	
}
