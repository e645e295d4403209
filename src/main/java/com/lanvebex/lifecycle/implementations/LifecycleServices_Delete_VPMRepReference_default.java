/*
 * Deletes a batch of objects given by physical id and returns a JSON summary with a status, the
 * deleted ids and an error report. Delete opens one transaction before the loop. After each object
 * it commits on success, or aborts on failure, and starts a fresh transaction, so each object's
 * changes stand alone. Objects routed to the versioning services are deleted only when
 * doesObjectHaveParents returns an empty list; otherwise referencingError supplies the reason.
 * Failed ids and their reasons are gathered in two parallel lists that become report items at the
 * end.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.i3dx.command.I3DXDeleteEngine;
import com.lanvebex.i3dx.command.I3DXDeleteInputBuilder;
import com.lanvebex.i3dx.core.model.I3DXDeleteInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOptions;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
* Lifecycle Services delete implementation.
*/
public class LifecycleServices_Delete_VPMRepReference_default extends LifecycleServices_Delete_Base_IRPC {
	/**
    * Deletes the specified objects
    * @param   context - The context object for this request
    * @param   data - The data object for this request
    * @return  whatever is presented to the caller after the operation has completed
    */
   public JSONObject Delete(Context context, JSONObject data) {
	   
	   JSONObject result = new JSONObject();
       // Created up front so that messages posted while an object is deleted can be merged into
       // that object's reason.
       ClientTaskListMsgs ctlm = new ClientTaskListMsgs(context);  // Messages received here.

	   try 
	   {
		   
		   // Set to "failure" when at least one id fails, even if others were deleted.
		   String status = "success";
		   JSONArray resultData = new JSONArray();
		   JSONArray errorData = new JSONArray();
		   
		   // Parallel lists: the reason for failedToDeletePhysicalIds.get(j) is
		   // failedToDeleteReasons.get(j), so both must grow together. An empty reason selects the
		   // localized default text later.
		   ArrayList<String> failedToDeletePhysicalIds = new ArrayList<String>();
           ArrayList<String> failedToDeleteReasons = new ArrayList<String>();
		   	
           // Fetched once before any object is examined, whichever path the objects take.
           IVersioningServices _vs = VersioningFactory.getVersioningServices();
		   
		   String pid = null;
		   // Shared across iterations. reason is reset for each object, and an empty value means
		   // no specific cause has been found yet.
		   String reason = "";

		   Map<String, String> errorIDReason = new HashMap<String, String>();
		   
		   	ArrayList<String> pids = new ArrayList<String>();
          //remember the type
          HashMap<String,String> pidTypeAssoc = new HashMap<String,String>();
		   
		   //check if this is a simulation
		   boolean simulate = false;
		   
		   // simulate is set only by the string "true", and doCommit is cleared only by "false".
		   // Missing keys keep the defaults.
		   if (data.contains("simulate") && "true".equals(data.getString("simulate")))
		   {
			   simulate = true;
		   }
           
        boolean doCommit = true;
        if( data.contains("performTransactions") && "false".equals(data.getString("performTransactions"))){
            doCommit = false;
        }
		   		   
		   JSONArray dataArray = null;
		   if (data.contains("data"))
		   {
			   dataArray = data.getJSONArray("data");
			   if (dataArray != null)
			   {
			        for (int i=0; i<dataArray.length(); i++) {
			            JSONObject dataItem = (JSONObject)dataArray.getJSONObject(i);
			        	if (dataItem.contains("physicalid")) 
			        	{
							pid = dataItem.getString("physicalid");
							// A null or empty physicalid is dropped here. A type is remembered
							// only when it is non-empty; ids without one fall back to the id-based
							// lookup.
							if(pid != null && !pid.isEmpty())
							{
								pids.add(pid);
                                if( dataItem.contains("type")){
                                    String type = dataItem.getString("type");
                                    if( null != type && !type.isEmpty() ){
                                        pidTypeAssoc.put(pid, type);
                                    }
                                }
							}
			        	}
			        }
			   }
		   }
		   
		   // With no ids nothing is deleted, and the result is "success" with empty arrays, after
		   // any active transaction is aborted below.
		   if (pids.size() > 0)     // We have data to process!
		   {
			   try
			   {
		
				   //commit any active context if there's any
				   if (context.isTransactionActive()) 
				   { 
				       // The caller's open work is committed first, then a fresh transaction is
				       // opened for the first object.
				       LifecycleServices_Delete_Base.commitContext(context,simulate, doCommit);     			
				   }
			
				   
				   //Start a new context
				   if (!context.isTransactionActive()) 
				   { 
				      LifecycleServices_Delete_Base.startContext(context, true, doCommit);     			
				   }
				   
					ArrayList<String> pidLists = new ArrayList<String>();
					pidLists.addAll(pids);
		      	  	
		         	boolean lastVersionDeletion=false;

		         	ArrayList<String> listPhysicalIds2 = new ArrayList<String>();

                    JSONObject pidToIds = new JSONObject();
                    if( data.contains("pidToIds")){
                        pidToIds = data.getJSONObject("pidToIds");
                    }
		    		
		    		for(int i=0; i<pidLists.size(); i++ )
		    		{
		    			// pid now holds the current object's id, since the parsing loop also used
		    			// this variable.
		    			pid = pidLists.get(i);
				
			        	reason = "";
	
					    I3DXDeleteOutputs deleteOutputs = null;
		    			boolean isSuccessfullDeletion = true; 
		    			// An id absent from the database is treated as deleted and listed in
		    			// results.
		    			DomainObject objDom = new DomainObject(pid);
		    			
		    			
                        // Do works on the data object if exists in the database
                        if( (null!=objDom) && (objDom.exists(context)) )
                        {
                            // A CID always goes to the versioning services. Otherwise the choice
                            // is made from the request's type when one was given, else from the id
                            // itself.
                            boolean isCID = LifecycleServices.isCID(pid);
				    		boolean useNLVAPIforDeletion = false;
							if( true == isCID ){
								useNLVAPIforDeletion = true;
							}
                            else{
                                useNLVAPIforDeletion = (pidTypeAssoc.containsKey(pid)) 
                                                        ? LifecycleServices.useNLVAPIForDeleteByType(context, pidTypeAssoc.get(pid)) 
                                                        : LifecycleServices.useNLVAPIForDelete(context,pid);
                            }

				    		if ( useNLVAPIforDeletion ) 
				    		{
								// A versioned object that other objects still refer to is not
								// deleted; referencingError turns the returned parents into the
								// reason text.
								List parents = doesObjectHaveParents(context, pid);
								if (parents.isEmpty())
								{							
				                	try{
									    _vs.deleteVersion(context, pid, isCID);
				                		isSuccessfullDeletion = true;
				                	}catch(Exception e){
				                		isSuccessfullDeletion = false;
                                        // An exception without a localized message leaves reason
                                        // empty at this point.
                                        reason = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : "";

                                        // Task-list messages replace reason when it reports a
                                        // blocked check trigger; otherwise they follow it after ":
                                        // ". For example an empty reason with "Locked" gives ":
                                        // Locked".
                                        if (ctlm.hasMessages()) {
                                            String ctlmMsg = ctlm.getMessages().trim();
                                            if (ctlmMsg.length() > 0) {
                                                if (reason.contains("Check trigger blocked event")) {
                                                    reason = ctlmMsg;
                                                } else {
                                                    reason = reason.concat(": ").concat(ctlmMsg);
                                                }
                                            } 
                                        }
				                		
				                	}
		                		} 
								else 
								{
                                    reason = referencingError( context, parents );
                                    isSuccessfullDeletion = false;
								}
							}	
							else 
							{
								try
								{
				   					I3DXDeleteInputBuilder inputBuilder = new I3DXDeleteInputBuilder(pid,
			   							false
				   					);  

				   					I3DXDeleteInput deleteInput = inputBuilder.build();
				                	
				            		ArrayList<I3DXDeleteInput> i3dxInputList = new ArrayList<I3DXDeleteInput>(); 
				            		i3dxInputList.add(deleteInput);
				     				
					           		// The forceLastVersion value from pidToIds, compared with
					           		// "true" ignoring case, is applied only on this engine path
					           		// and is reset for each object.
					           		lastVersionDeletion = false;
                                    if( pidToIds.contains(pid) ){
                                        JSONObject pidIds = pidToIds.getJSONObject(pid);
                                        if( pidIds.contains("forceLastVersion") && "true".equalsIgnoreCase(pidIds.getString("forceLastVersion")) ){
                                            lastVersionDeletion = true;
                                        }
                                    }
		           		    		
		                			//Invoke the API Delete with the input list and configuration object
		           		    		I3DXDeleteOptions deleteOptions  = new I3DXDeleteOptions();
                                    deleteOptions.setForceLastVersionDeletion(lastVersionDeletion);
		           		    		deleteOutputs = I3DXDeleteEngine.executeDelete(context,i3dxInputList,deleteOptions);
				     
					                // A null output from the engine counts as a failure.
					                isSuccessfullDeletion = false;
					                if (null!=deleteOutputs){
					                	isSuccessfullDeletion = deleteOutputs.isSuccessfull();
					                }
								}
								catch(Exception e)
								{
									e.printStackTrace();
                                    // Same message handling as the versioning path; the trace is
                                    // also printed here.
                                    reason = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : "";

                                    if (ctlm.hasMessages()) {
                                        String ctlmMsg = ctlm.getMessages().trim();
                                        if (ctlmMsg.length() > 0) {
                                            if (reason.contains("Check trigger blocked event")) {
                                                reason = ctlmMsg;
                                            } else {
                                                reason = reason.concat(": ").concat(ctlmMsg);
                                            }
                                        }
                                    }
                                    isSuccessfullDeletion = false;
								}
			            	}
                        }
                        else
                        {
		    				isSuccessfullDeletion = true;	
                        }
		    		
			    		if(isSuccessfullDeletion )
			    		{  
				  			// Each success is committed at once and a new transaction opened, so a
				  			// later failure cannot roll it back.
				  			if( context.isTransactionActive() ){
				                LifecycleServices_Delete_Base.commitContext(context, simulate, doCommit);
				                LifecycleServices_Delete_Base.startContext(context, true, doCommit);
                            }

			        		JSONObject dataItem = new JSONObject();
			    			dataItem.put("physicalid", pid);
			    			listPhysicalIds2.add(pid);
			      			
			    			// Post the data item to the result array
			    			resultData.put(dataItem);
			    		} 
			    		else
			    		{
			    			failedToDeletePhysicalIds.add(pid);
	    				    
	    				    // A failure aborts only this object's transaction before a new one is
	    				    // opened.
	    				    if( context.isTransactionActive() ){
				                LifecycleServices_Delete_Base.abortContext(context, doCommit);
				                LifecycleServices_Delete_Base.startContext(context, true, doCommit);
                            }
			    			
			    			// When neither an exception nor the parent check produced a reason,
			    			// the engine's own errors are used, merged with task-list messages.
			    			// The first collected text, minus any "{0}" placeholder, becomes the
			    			// reason.
			    			if( reason.isEmpty() ){
				    			Map<String, String> tmpError = new HashMap<String, String>();
                                if( errorIDReason.size() > 0 ){
                                    for(Map.Entry<String, String> errorInfo : errorIDReason.entrySet() ){
                                        tmpError.put(errorInfo.getKey(), errorInfo.getValue());
                                    }
                                }
	
				                if (null!=deleteOutputs){
				                    String msg = getI3DXErrors(context, deleteOutputs);

                                    if (ctlm.hasMessages()) {
                                        String ctlmMsg = ctlm.getMessages().trim();
                                        if (ctlmMsg.length() > 0) {
                                            if (msg.contains("Check trigger blocked event")) {
                                                msg = ctlmMsg;
                                            } else {
                                                msg = msg.concat(": ").concat(ctlmMsg);
                                            }
                                        }
                                    }

				                	tmpError.put(pid, msg);
				                }

                                if( tmpError.size() > 0 ){
                                    HashSet<String> setErrors = new HashSet<String>();

                                    // Only the first collected error is reported
                                    Iterator<Map.Entry<String, String>> keyValues = tmpError.entrySet().iterator();
                                    if( keyValues.hasNext() ){
                                            String cleanedError = keyValues.next().getValue().replace(" {0}", "").replace("{0}", "");
                                            if( true == setErrors.add(cleanedError) ){
                                                reason = cleanedError;
                                            }
                                    }
                                		
			                	}
			    			}

			    			// Added for every failure, even when reason is still empty, which
			    			// keeps the two lists aligned.
			    			failedToDeleteReasons.add(reason);
			        	}
	
		    		}
		    		
              		// Commits the transaction left open after the last object.
              		if( context.isTransactionActive() ){
		                LifecycleServices_Delete_Base.commitContext(context, simulate, doCommit);
                    }
		    		
			   }catch(Exception ex){
		           // A batch-level failure aborts open work, starts a new transaction and records
		           // a generic failure under the id "00000000". Ids already collected stay in the
		           // lists.
		           if (context.isTransactionActive()) {
		               LifecycleServices_Delete_Base.abortContext(context, doCommit);
		               LifecycleServices_Delete_Base.startContext(context, true, doCommit);     			
		   		   }

                    failedToDeletePhysicalIds.add("00000000");
		   	       	failedToDeleteReasons.add(NLSHelper.getNLSStringS("delete.delete.failed", context));
			   }
		    
				   int failedToDeletePhysicalIdsSize = failedToDeletePhysicalIds.size();
		    
				   // Each failed id, including "00000000", becomes one report item.
				   if ( failedToDeletePhysicalIdsSize > 0 ) 
				   {
					   status = "failure";
					   String objectFailedToDeleteString = NLSHelper.getNLSStringS("delete.delete.failed", context);
					   
					   for (int j = 0; j < failedToDeletePhysicalIdsSize; j++) {
                            String id = failedToDeletePhysicalIds.get(j);
                            String nls = objectFailedToDeleteString;
                            
                            JSONObject errorItem = new JSONObject();
                    		// The default text is the localized delete.delete.failed message with
                    		// the id filled in, in the context's language. A non-empty recorded
                    		// reason replaces it.
                    		String error = MessageUtil.substituteValues(context, nls, id,MessageUtil.getLocale(context).getLanguage());

                            String reasonM = failedToDeleteReasons.get(j);
                            
                            if( !reasonM.isEmpty() ){
                                error = reasonM;
                            }

		            		errorItem.put("error", error);

                            JSONArray array = new JSONArray();
                            // Each report item names exactly one id in its physicalids array.
                            array.put(id);

		            		errorItem.put("physicalids", array);
		        			errorData.put(errorItem);
					   }
					   
				   }
			}
		   // Any transaction still open, such as one started in the catch above, is aborted so
		   // none is left behind.
		   if (context.isTransactionActive())
		   {
			   LifecycleServices_Delete_Base.abortContext(context,doCommit);
		   }

		   
		   // Now assemble the final result object and return 
		   // it back to the client.
		    
		    result.put("status", status);
			result.put("results", resultData);
		    result.put("report", errorData);
	        
		   	
	   } catch (Exception e) {
		   // If anything escapes, the trace is printed and the result is returned, possibly
		   // without any keys.
		   e.printStackTrace();
	   }
	   
	   return result; 
       
   }


    /**
     * Returns {"options":[{}]}: the array holds one empty object, so no option is offered.
     */
    @Override
    public JSONObject GetOptions(Context context) {
        JSONObject result = new JSONObject();

        try
        {
            JSONArray options = new JSONArray();
            JSONObject option = new JSONObject();

            options.put(option);
            result.put("options", options);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return result;
	}
}
