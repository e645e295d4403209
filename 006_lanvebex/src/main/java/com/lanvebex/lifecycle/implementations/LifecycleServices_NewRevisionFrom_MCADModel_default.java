package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromAdapter;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Performs the Revise operation on a DEC Controlled MCAD model
 *
 */
public class LifecycleServices_NewRevisionFrom_MCADModel_default extends ENOLifecycleNewRevisionFromAdapter
{
	/**
	 * MCAD specific constants
	 */
    static final String TREE_LEVEL = "level";
    static final String TREE_ORDER_ATTRIBUTE = "attribute[TreeOrder]";
    static final String SELECT_PHYSICALID = "physicalid";
    static final String SELECT_FROM_PHYSICALID = "from.physicalid";
    static final String SELECT_TO_PHYSICALID = "to.physicalid";
    static final String SELECT_RELATIONSHIP_PHYSICALID = "physicalid[connection]";

    /**
     * DEC implementation of the Revise behavior.
     * Calls the DEC lifecycle operation to perform the DEC specific operations.
     * Verifies the results from the DEC operation.
     */
	public JSONObject NewRevisionFrom(Context context, JSONObject args) {
		JSONObject result = new JSONObject();
		try {

			// call the native implementation first
			result = new ServerAPI_DEC(context).callDECLifecycleOperation("newRevisionFrom", args);


			// check if native command run successful
			if (result != null && result.contains("status") && "failure".equals(result.getString("status"))) {
                if (result.contains("error"))
                {
                    throw new Exception(result.getString("error"));
                }
                else
                {
                    throw new Exception(NLSHelper.getNLSStringS("revise.from.failed", context));
                }
			}
			else
			{
				//Now we are sure the native command ran successfully. We can get to checking the results
				//to make sure the correct derived from and new revision relationships were created.
				
				verifyResults(context, args, result);
			}


		} catch (Exception e) {
			e.printStackTrace();
			result = LifecycleServices_Common.createResultFromException(e);
		}
		return result;
	}
	
	/**
	 * Fills the results and folder list with the new revisions of the root and its children.
	 * 
	 * @param context the eMatrix <code>Context</code> object
	 * @param input <code> JSONObject </code> object containing the input args passed into the service
	 * @param result <code> JSONObject </code> output of the DEC operation
	 * @throws Exception
	 */
	private void verifyResults(Context context, JSONObject input, JSONObject result) throws Exception {

        StringList firstLevelPhysicalIds = new StringList();
        StringList childPhysicalIds = new StringList();
        
        //00 create results
        if(!result.contains("results") && !result.contains("folderlist")) {
        	
        	JSONArray resultis=new JSONArray();
        	result.put("results", resultis);
        	JSONArray folderis=new JSONArray();
        	result.put("folderlist", folderis);
            
        	//01 get first level physical ids and child ones
            if(input.contains("data"))
            {
                JSONArray data = (JSONArray)input.get("data");
                if (null != data)
                {
                    for(int i=0; i < data.length(); i++)
                    {
                        JSONObject obj = data.getJSONObject(i);	
            			if (null != obj)
            			{
                            if(obj.contains("physicalid"))
                            {
                                String physicalId = (String) obj.get("physicalid");
                            	firstLevelPhysicalIds.add(physicalId);
                                 System.out.println("firstLevelPhysicalIds:"+physicalId);                            	
                            }
                            
                            if (obj.contains("children")) {
                                JSONArray children = (JSONArray) obj.get("children");
                                if(null!= children){
                                    for (int j = 0; j < children.length(); j++) {
                                        JSONObject criteria = children.getJSONObject(j);
                                        if (null != criteria) {

                                            if (criteria.contains("physicalid")) {
                                                String physicalId = (String) criteria.get("physicalid");
                                                if (!childPhysicalIds.contains(physicalId)) {
                                                	childPhysicalIds.add(physicalId);
                                                    System.out.println("childphysicalid:"+physicalId);                            	
                                                }
                                            }

                                        }
                                    }
                                }
                            }
            				
            			}//not null
                    }//forall data
                    //02 remove the child physical ids from the root and get their true last revs
                    firstLevelPhysicalIds.removeAll(childPhysicalIds);
                    
                    //First element in list should be the root
                    JSONObject rootObj = getDerivedFromAndNewRevisionObject(context, (String)firstLevelPhysicalIds.firstElement()); //should be just one
                    if (null != rootObj)
                    {
        	            resultis.put(rootObj);	
        	            folderis.put(rootObj);	
                    }
                    else
                    {
                        //error, fail
                  	  	throw new Exception(NLSHelper.getNLSStringS("revise.from.failed", context));
                    }
                    
                  //rest of list should be the children
                  	for (int i=0;i<childPhysicalIds.size();i++){
                        JSONObject childObj = getDerivedFromAndNewRevisionObject(context, (String)childPhysicalIds.getElement(i));
                        if (null != childObj)
                        {
            	            folderis.put(childObj);	
                        }
                  	}
                  	
                  	System.out.println("#####REVFROM VERIFYRESULTS#####");
                  	System.out.println(result);
                  	System.out.println("#################");
                }//not null data
            }//if data			

         }//if no folderlist
    }//verifyResults
	

	 /**
	  * Returns the last revision's physical id paired with the given one, or null if the object was not revised.
	  */
	 private JSONObject getDerivedFromAndNewRevisionObject(Context context, String physicalId)   throws Exception
	 {
		JSONObject jo = null;
		if ((null != physicalId) && (!physicalId.isEmpty()) )
		{
			BusinessObject rootLastRevisionBO = (new DomainObject(physicalId)).getLastRevision(context);
			if ((null != rootLastRevisionBO) && rootLastRevisionBO.exists(context)){
				DomainObject rootLastRevision = new DomainObject(rootLastRevisionBO);
				if ((null != rootLastRevision) && rootLastRevision.exists(context)){
					String lastRevisionPhysicalId = rootLastRevision.getInfo(context, "physicalid");
					if (!lastRevisionPhysicalId.equals(physicalId))
					{
						jo = new JSONObject();
						jo.put("physicalid", lastRevisionPhysicalId);
						jo.put("derivedfromphysicalid", physicalId);
					}				
				}
			}
	
		}//valid args
	    
		return jo;
	 }//end
}
