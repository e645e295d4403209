/*
 * Wraps a PLM core modeler session bound to a database context so that a product structure can be
 * loaded as entities and then cloned. initModelerSession must run first: it opens the session and
 * fills the access, navigation and lifecycle fields that the other public methods rely on, and
 * closeModelerSession ends the session. getObjects turns an object id into the root entity,
 * followed by either its expanded descendants or its direct representations. Descendants are
 * fetched with one PLMQL query per type. cloneIRPCEntities clones such entities under
 * timestamp-suffixed external ids, converts the returned PLMIDs to ids and can prefix each clone's
 * name.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

@SuppressWarnings("deprecation")
public class ServerAPI_PLMCoreModeler {

	/**
	 * Attribute read and rewritten on each clone when a name prefix is given.
	 */
	private static final String V_NAME = "PLMEntity.V_Name";
	
    private PLMCoreModelerSession _modelerSession;
    private PLMCoreAccess _coreAccess;
    private IPLMCoreExpand _productNav;
    private PLMxLifeCycleOperations _lifeCycleOps;
    
    Context _context;
    
    public ServerAPI_PLMCoreModeler(Context context){
    	_context = context;
    }
    
    /**
     * Call this before getObjects or cloneIRPCEntities, because the three modeler fields stay null
     * until then. Modelers are looked up by class-name string, and the casts throw
     * ClassCastException if the session returns another type.
     */
    public void initModelerSession() throws Exception{
    	//Open modeler session
		_modelerSession	= PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(_context);
		_modelerSession.openSession();	
		
		_coreAccess = (PLMCoreAccess)_modelerSession.getVPLMAccess();
		_productNav = (IPLMCoreExpand) _modelerSession.getModeler("com.lanvebex.vplm.productNav.implementation.VPLMProductNav");
		_lifeCycleOps = (PLMxLifeCycleOperations) _modelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");

    	
    }
    
    /**
     * The root entity is always first in the list. With expand true, all entities below it from
     * _expandRoot follow; otherwise only the representations found by _getRepresentations follow.
     */
    public List<Object> getObjects(String _objectId, boolean expand) throws Exception{

		DomainObject object = new DomainObject(_objectId);
		
        List<Object> results = new ArrayList<Object>();
        
        PLMxEntityDef objectToClone = _getEntity(object);
		results.add(objectToClone);
		if(expand)
	        results.addAll(_expandRoot(objectToClone));
		else
			results.addAll(_getRepresentations(object));
		
	    return results;
    }
    
    /**
     * Every element must be a PLMxEntityDef, such as the list from getObjects, or the cast in the
     * loop throws ClassCastException.
     */
    public List<String> cloneIRPCEntities(List<Object> objects, String prefixToApply) throws Exception{
    	
    	List<PLMxEntityDef> entities = new ArrayList<PLMxEntityDef>();
    	for(PLMxEntityDef entity : (List<PLMxEntityDef>)(Object)objects){
			entities.add(entity);
		}
		
		List<String> extId = _getExternalIds(entities);

	    String[] plmids = _lifeCycleOps.clone(entities.toArray(new PLMxEntityDef[entities.size()]), 
	    											  extId.toArray(new String[extId.size()]));
	    
		// The PLMIDs from clone are converted because _setDuplicateNames and callers build
		// DomainObjects from these ids.
		String[] strings = _coreAccess.convertPLMIDinUUID(Arrays.asList(plmids));		
	
        ArrayList<String> clonedIds = new ArrayList<String>(Arrays.asList(strings));
        
        _setDuplicateNames(clonedIds, prefixToApply);
        
	 	return clonedIds;		
		
    }
    
    public void closeModelerSession() throws Exception{
		
		_modelerSession.closeSession(true);
    	
    }
    
    /**
     * Each new id is the entity's PLM_ExternalID plus "_" and the current millisecond time, e.g.
     * "Part1" becomes "Part1_12345".
     */
    private List<String> _getExternalIds(List<PLMxEntityDef> entities){
    	List<String> extId = new ArrayList();
		for(PLMxEntityDef end : entities){
			String extid = (String)end.getAttributes().get("PLM_ExternalID");
			extId.add(new String(extid+ "_"+new Long(System.currentTimeMillis()).toString()));
		}
		
		return extId;
    }
    
    /**
     * Recursive depth-first pre-order walk: each child is listed before its own descendants, and
     * the node passed in is not included. Null children are skipped, and a null enumeration yields
     * an empty list.
     */
    private List<PLMJExpandNodeIF> _getDescendants(PLMJExpandNodeIF node){
    	Enumeration children = node.getChildren();
    	List<PLMJExpandNodeIF> descendants = new ArrayList<PLMJExpandNodeIF>();
				
		while(children!=null && children.hasMoreElements()){
			PLMJExpandNodeIF child = (PLMJExpandNodeIF)children.nextElement();
			if(child!=null){ 
				descendants.add(child);
				descendants.addAll(_getDescendants(child));
			}
		}
		
		return descendants;
    }
   
    /**
     * Groups nodes by the type name parsed from their PLMID, so that each type can be queried in a
     * single PLMQL statement. Within a group, the input order is kept.
     */
    private Map<String,List<PLMJExpandNodeIF>> _sortByType(List<PLMJExpandNodeIF> descendants){
    	Map<String,List<PLMJExpandNodeIF>> descendantsSorted = new HashMap<String,List<PLMJExpandNodeIF>>();
    	
		for(PLMJExpandNodeIF desc : descendants){
			String type = PLMIDAnalyser.getTypeName(desc.getPLMID());
			
			if(!descendantsSorted.containsKey(type))
				descendantsSorted.put(type, new ArrayList<PLMJExpandNodeIF>());
			descendantsSorted.get(type).add(desc);
			
		}
		
		return descendantsSorted;
    }
    private List<PLMxEntityDef> _expandRoot(PLMxEntityDef entityRoot) throws Exception{
		// _getDescendants leaves out the root node of the expansion result, so only nodes below it
		// are queried.
		List<PLMJExpandNodeIF> descendants = _getDescendants(_productNav.expand(entityRoot.getPLMIdentifier(), -1, 2).getRoot());
		Map<String,List<PLMJExpandNodeIF>> descendantsSorted = _sortByType(descendants);
		Set<String> keySet = descendantsSorted.keySet();
		List<PLMxEntityDef> results = new ArrayList<PLMxEntityDef>();


		// One query runs per type, and results follow HashMap key order, so entities come grouped
		// by type but the order of the types is unspecified.
		for(String key : keySet) {
			List<PLMJExpandNodeIF> descendantsKey = descendantsSorted.get(key);
			List<String> plmids = new ArrayList<String>();
			for(PLMJExpandNodeIF descec : descendantsKey){
				plmids.add(descec.getPLMID());
			}

			PLMxJResultSet rsResult = _getPLMQLQueryResults(plmids, key);

			while (rsResult.next()) {
				PLMxEntityDef entityLast = rsResult.extractEntityFromRow();
				results.add(entityLast);
			}
		}
     
		return results;
    }
    
    /**
     * Only the first element of the converted array is used, matching the single object passed in.
     */
    private String _getPLMID(DomainObject object) throws Exception{
    	List listObject = new ArrayList();
    	listObject.add(object);
    	return _coreAccess.convertObjectinPLMID(listObject.toArray())[0];
    }
    private PLMxEntityDef _getEntity(DomainObject object) throws Exception{
    	List ids = new ArrayList<String>();
    	ids.add(_getPLMID(object));
    	// get(0) throws if the query returns no row.
    	return (PLMxEntityDef)_getEntities(ids).get(0);
    }
    /**
     * The query type is taken from the first id, so all ids are queried as that type, and an empty
     * list throws at get(0). ids.toString() renders the list as [id1, id2] inside the IN clause.
     */
    private List<PLMxEntityDef> _getEntities(List<String> ids) throws PLMxModelerException{
		String type = PLMIDAnalyser.getTypeName(ids.get(0));
		String plmql = "SELECT T0.* FROM "+type+" T0 WHERE T0.PLMID IN "+ids.toString()+";";

		PLMxJResultSet rsResult = _coreAccess.searchRefOrRep(plmql,false, 0,-1);
		
		List<PLMxEntityDef> results = new ArrayList<PLMxEntityDef>();
		while(rsResult.next()){
			PLMxEntityDef entity = rsResult.extractEntityFromRow();
			results.add(entity);
		}
		return results;
	  }
    
    private List<PLMxEntityDef> _getRepresentations(DomainObject object) throws Exception {
        // Each representation is resolved separately through _getEntity, so one query runs per
        // representation.
        List<DomainObject> objReps = LifecycleCommandManager.getRepChildren(_context, object, 1);
        List<PLMxEntityDef>  listReps = new ArrayList();
        
        for (DomainObject objRep : objReps){
        	listReps.add(_getEntity(objRep));
        }
        
    	return listReps;
    }
  
	/**
	 * Same query shape as _getEntities, but the caller supplies the type.
	 */
	private PLMxJResultSet _getPLMQLQueryResults(List<String> ids, String type) throws PLMxModelerException{
		PLMxJResultSet rsResult = null;
		rsResult = _coreAccess.searchRefOrRep("SELECT T0.* FROM "+type+" T0 WHERE T0.PLMID IN "+ids.toString()+";",false, 0, -1);
		return rsResult;
	}
    
   /**
    * A null or blank prefix leaves names unchanged. Otherwise each name becomes prefix plus the
    * current name, e.g. "Copy_" and "Bracket" give "Copy_Bracket".
    */
   private void _setDuplicateNames(List<String> ids, String prefix) throws Exception{
	   
	   if(prefix == null || prefix.trim().isEmpty())
		   return;
	   
	   for(String id : ids){
		   DomainObject object = new DomainObject(id);

		   String name = object.getInfo(_context,DomainObject.getAttributeSelect(V_NAME));

		   object.setAttributeValue(_context,V_NAME,prefix+name);
		   
	   }
   }
   
	    
}
