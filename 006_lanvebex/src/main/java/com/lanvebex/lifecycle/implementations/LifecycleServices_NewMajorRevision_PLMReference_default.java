package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

public class LifecycleServices_NewMajorRevision_PLMReference_default extends
		ENOLifecycleNewMajorRevisionAdapter {

	private PLMCoreModelerSession modelerSession;
	private PLMxLifeCycleOperations lifeCycleOps;
	private PLMCoreAccess coreAccess;
	private ArrayList<PLMxEntityDef> entities;
	
    @Override
	public JSONObject NewMajorRevision(Context context, JSONObject input) {
		JSONObject output = new JSONObject();
		try {
            String status = "success";
            JSONArray results = new JSONArray();
            JSONArray report = new JSONArray();

            try {

                JSONArray objectIds = new JSONArray();
                
                prepareIRPCrevise(context);
                entities = new ArrayList<PLMxEntityDef>();
                
                if (input.contains("data")) {
                	JSONArray data = input.getJSONArray("data");
                	if (data != null) {
                    	String descFail = "";
	            	    //get the list of IRPC Root objects from the input
	            		for (int i = 0; i < data.length(); i++) {
	            			JSONObject inObj = data.getJSONObject(i);
	            			if ( inObj.contains("physicalid") == false) {
	            				continue;
	            			}
	            			String physicalId = inObj.getString("physicalid");
	            			if ( physicalId == null ) {
	            				continue;				
	            			}
	            			DomainObject domainObj = new DomainObject(physicalId);
	            			if ( domainObj == null) {
	            				continue;
	            			}	
	            			try {
	            				setEntitiesForIRPCObjects(context, domainObj);
	            			}
	            			catch(Exception ex1) {
	            				ex1.printStackTrace();
                                objectIds.put(physicalId);
                                descFail = ex1.toString();
	            				// stop at the first object that fails
	            				break;
	                		}
			    		}		    		
		            	if ((objectIds.length() == 0) && (entities.size() > 0)) {
		            		int currentIdx = 0;
		            		try {
		            			ArrayList<String> newPLMIds = reviseIRPCStructure(context);
		            			if (newPLMIds.size() > 0) {
		            			    for (Iterator<String> iter = newPLMIds.iterator(); iter.hasNext();) {
		            			    	String plmId = iter.next();
		            		    		if (plmId == null) {
		            		    			throw new Exception ("Error, physical Id returned for revised object is null.");
		            		    		}
		            		    		JSONObject resultData = getObjectData(context, plmId);
		            		    		results.put(resultData);
		            		    		if (iter.hasNext() == true) {
		            		            	currentIdx++;
		            		    		}
		            		        }
		            			}
		            			else {
		            				throw new Exception ("Error, no physical Ids were returned for the revised objects.");
		            			}
		            		}
		                    catch(Exception ex2) {
		                    	ex2.printStackTrace();	
                                // keep the id of the object currently being revised in case a failure occurs.
                                objectIds.put(PLMIDAnalyser.getPhysicalID(entities.get(currentIdx).getPLMIdentifier()));
                                descFail = ex2.toString();
		                    }
		            	}
                        if (objectIds.length() > 0) {
                            status = "failure";
                            JSONObject errorJO = new JSONObject();
                            errorJO.put("error",MessageUtil.substituteValues(context, 
                        					NLSHelper.getNLSStringS("revise.major.failed", context),
                        					(String)objectIds.get(0), 
                					        MessageUtil.getLocale(context).getLanguage()));
                            errorJO.put("physicalids", objectIds);
                            errorJO.put("impl", this.getClass().getName());
                            if ((descFail!= null) && (descFail.length() > 0)){
                            	errorJO.put("description", descFail);
                            }
                            report.put(errorJO);
                        }
                	}
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
                status = "failure";
            }
            output.put("status", status);
            output.put("results", results);
            output.put("report", report);
		}
		catch(Exception ex1) {
			ex1.printStackTrace();			
		}
		finally {
        	if (modelerSession != null) {
    			try {
    				modelerSession.closeSession(true);
				} catch (PLMxModelerException e) {
					e.printStackTrace();
				}		            	
            }
		}
		return output;
	}
    
	/**
	 * Prepare to revise a IRPC structure
	 * 
	 * @param context
	 * @throws Exception
	 */
	private void prepareIRPCrevise(Context context) throws Exception {
    	modelerSession= PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
		modelerSession.openSession();
		
    	// Get the modeler which expose the IRPC revise method
		coreAccess = (PLMCoreAccess) modelerSession.getVPLMAccess();
		lifeCycleOps = (PLMxLifeCycleOperations) modelerSession.getModeler("com.lanvebex.vplm.modeler.implementation.PLMxLifeCycleOperations");
	}
	
	/**
	 * Add the entities for the input DomainObject (IRPC object) to the list of 
	 * entities for the RPC
	 * 
	 * @param context
	 * @param domainObj
	 * @throws Exception
	 */
	private void setEntitiesForIRPCObjects(Context context, DomainObject domainObj) throws Exception {
        
    	//convert the domain object to a list of PLMIDs
        String[] objectIds = null;
		ArrayList<DomainObject> domObjList = new ArrayList<DomainObject>();
        domObjList.add(domainObj);

        // call convertObject in PLMCoreAccess to convert objects into PLMIDs                         
        objectIds = coreAccess.convertObjectinPLMID(domObjList.toArray());
        
        //query to get the interface information
    	if (objectIds.length > 0) {
            PLMxJResultSet jResultSet = null;

    		String type = PLMIDAnalyser.getTypeName(objectIds[0]);
	    	//Path for the request
	        String in = "[" + objectIds[0] + "]";
	        //Form the query to find the entity data
	        String request = "SELECT T0.* FROM " + type + " T0 WHERE T0.PLMID IN " + in + ";";
            //Result Set for the request
	    	jResultSet = coreAccess.searchRefOrRep(request, false,0,-1);
            if (jResultSet.next()) {
            	PLMxEntityDef entity = jResultSet.extractEntityFromRow();
                if (entity != null) {
                	entities.add(entity);
                	//Search for the children on the object and add them to the list of entities
                	for (DomainObject obj : LifecycleCommandManager.getRepChildren(context, domainObj, 1)) {
                		ArrayList<DomainObject> domObjList1 = new ArrayList<DomainObject>();
                        domObjList1.add(obj);
                        String[] ids = null;
                        // call convertObject in PLMCoreAccess to convert objects into PLMIDs                         
                        ids = coreAccess.convertObjectinPLMID(domObjList1.toArray());
                    
                        //Get the entities for the children (interfaces, if necessary)
                    	if (ids.length > 0) {
                    		String typeN = PLMIDAnalyser.getTypeName(ids[0]);
                		    	//Path for the request
                		    	String inn = "[" + ids[0] + "]";
                		        //Form the query to find the entity data
                		        String requestn = "SELECT T0.* FROM " + typeN + " T0 WHERE T0.PLMID IN " + inn + ";";
                		        //Result Set for the request
                		    	PLMxJResultSet jRSet = coreAccess.searchRefOrRep(requestn, false,0,-1);
                		            if (jRSet.next()) {
                		            	PLMxEntityDef e = jRSet.extractEntityFromRow();
                		                if (e != null) {
                		                	entities.add(e);
                		                }
                		            }
                    	}
                	}
                }
            }
    	}
	}
	
	/**
	 * Revise the list of entities found while computing the dependencies of the RPC
	 * 
	 * @param context
	 * @throws Exception
	 */
	private ArrayList<String> reviseIRPCStructure(Context context) throws Exception {
        
    	PLMxEntityDef[]  entityArray= null;
        String[] plmids = null;
		ArrayList<String> newPLMIdList = new ArrayList<String>();
        
        //convert the entity list into an array of PLMxEntityDef
        entityArray = new PLMxEntityDef[entities.size()];
        entities.toArray(entityArray);
                                     
        plmids = lifeCycleOps.newVersion(entityArray);
        if (plmids != null && plmids[0] != null && plmids[0].isEmpty() == false) {
            List<String> listIds = Arrays.asList(plmids);
            //need to convert newPLMId to an uuid and return only this value
            String[] newPLMIds = coreAccess.convertPLMIDinUUID(listIds);
            for (int i = 0; i < newPLMIds.length ; i++) {
                newPLMIdList.add(newPLMIds[i]);
            }
    	}
    	return newPLMIdList;
	}
	
    /*
     * Return JSON object containing additional data required by the UI when a new service object version is created.
     * @param context
     * @param String physicalId. The physical ID of the object for which the additional data is required.
     * @throws Exception
     */
    private JSONObject getObjectData(Context context, String physicalId) throws Exception {
    	JSONObject requestData = new JSONObject();
    	requestData.put("physicalid", physicalId);
    	JSONObject data = new JSONObject();
    	JSONArray dataArray = new JSONArray();
    	dataArray.put(requestData);
    	
    	data.put("data", dataArray);        
        JSONArray extraAttributes = new JSONArray();
        extraAttributes.put("attribute[PLMReference.V_DerivedFrom]");
        extraAttributes.put("majorid");
        extraAttributes.put("logicalid");
        extraAttributes.put("versionid");
        data.put("attributes", extraAttributes);

        JSONArray result = new JSONArray();
        LifecycleAttributes attrCmd = new LifecycleAttributes();
        result = attrCmd.getAttributes(context, data);
        JSONObject resultJO = new JSONObject();
        if (result != null) {
           	resultJO = result.getJSONObject(0);
           	if (resultJO != null) {
           		String derivedFrom = (String)resultJO.get("attribute[PLMReference.V_DerivedFrom]");
           		if (derivedFrom != null) {
                   	requestData.put("attribute[PLMReference.V_DerivedFrom]", derivedFrom);           			
           		}
           		String majorId = (String)resultJO.get("majorid");
           		if (majorId != null) {
                   	requestData.put("majorid", majorId);           			
           		}
           		String logicalId = (String)resultJO.get("logicalid");
           		if (logicalId != null) {
                   	requestData.put("logicalid", logicalId);           			
           		}
           		String versionId = (String)resultJO.get("versionid");
           		if (versionId != null) {
                   	requestData.put("versionid", versionId);           			
           		}
           	}
        }
    	return requestData;
    }

}
