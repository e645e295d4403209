/*
 * Deletes a batch of objects given by physical id and returns a JSON summary with a status, the
 * deleted ids and an error report. Delete reads the ids, their optional types and some flags from
 * the request. For each object it chooses the versioning services or the I3DX delete engine, and
 * it commits a success or aborts a failure before moving on. Messages posted during the call are
 * gathered by a ClientTaskListMsgs instance and merged into error texts. A Hashtable keyed by id
 * tracks which objects still carry an error, and only that table feeds the final report.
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
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;

/**
* Lifecycle Services delete implementation.
*/
public class LifecycleServices_Delete_VPMReference_default extends LifecycleServices_Delete_Base_IRPC {

   /**
    * Returns {"options":[...]} holding one unchecked checkbox keyed "wholeStructure", labelled
    * with the localized delete.options.wholeStructure text. If building it throws, the trace is
    * printed and the returned object may lack the options key.
    */
   @Override
   public JSONObject GetOptions(Context context) {

       JSONObject result = new JSONObject();

       try 
       {
           JSONArray options = new JSONArray();
           JSONObject option = new JSONObject();
           option.put("key","wholeStructure");
           option.put("nlsKey", NLSHelper.getNLSStringS("delete.options.wholeStructure", context));
           option.put("type","checkbox");
           option.put("value",false);
           options.put(option);
           result.put("options", options);
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
       return result;

   }
   
   /**
    * Deletes the specified objects
    * @param   context - The context object for this request
    * @param   data - The data object for this request
    * @return  whatever is presented to the caller after the operation has completed
    */
   public JSONObject Delete(Context context, JSONObject data) {
	   
	   JSONObject result = new JSONObject();
       // Created before any work so that messages posted while an object is deleted can be read
       // back in the catch blocks and attached to that object's error text.
       ClientTaskListMsgs ctlm = new ClientTaskListMsgs(context);  // Messages received here.

	   try {		   
		   // Becomes "failure" only when no object was deleted and at least one error was counted.
		   // A partly successful batch stays "success".
		   String status = "success";
		   JSONArray resultData = new JSONArray();
		   JSONArray errorData = new JSONArray();
		   // The flags come from string values in the request. simulate is set only by "true",
		   // doCommit is cleared only by "false", and partSupExcp is set only by "true". Any other
		   // value or a missing key keeps the default.
		   boolean simulate = false;
           boolean partSupExcp = false;
           boolean doCommit = true;
		   
		   if (data.contains("simulate") && "true".equals(data.getString("simulate"))) {
			   simulate = true;
		   }
           
        if( data.contains("performTransactions") && "false".equals(data.getString("performTransactions"))){
            doCommit = false;
        }

        if( data.contains("PartSupplyException") && "true".equals(data.getString("PartSupplyException"))){
            partSupExcp = true;
        }
		   		   
		   // Ids keep request order and may repeat, and entries without a physicalid key are
		   // skipped. A type is remembered only when it is non-empty; ids without one fall back to
		   // the id-based lookup below.
		   ArrayList<String> pids = new ArrayList<String>();
          //remember the type
          HashMap<String,String> pidTypeAssoc = new HashMap<String,String>();

		   JSONArray dataArray = null;
		   if (data.contains("data"))
		   {
			   dataArray = data.getJSONArray("data");
			   if (dataArray != null)
			   {
			        for (int i=0; i<dataArray.length(); i++) {
			            JSONObject dataItem = (JSONObject)dataArray.getJSONObject(i);
			            if (dataItem.contains("physicalid")) {
							String pid = dataItem.getString("physicalid");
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

		   // With no ids nothing is deleted and the call returns "success" with empty results and
		   // report, though an already active transaction is still aborted at the end.
		   if (pids.size() > 0)     // We have data to process!
		   {
			    int successCount = 0;
			    int errorCount = 0;

			    try {
			   
			    	// Work the caller left open is committed first, so that the per-object aborts
			    	// below cannot roll it back.
			    	if (context.isTransactionActive()) 
			    	{
			    		LifecycleServices_Delete_Base.commitContext(context, simulate, doCommit);  		    			    		
			    	}

		    		ArrayList<String> physicalIds = pids;
		        	Map<String, String> errorIDReason = new HashMap<String, String>();
		        	ArrayList<String> listPhysicalIds = new ArrayList<String>();
		        	// Maps each id to its error text. An id is removed once it is deleted, so
		        	// whatever remains after the loop is reported as a failure.
		        	Hashtable errorFile=new Hashtable();
		        	boolean lastVersionDeletion=false;
                    IVersioningServices _vs = null;
		    		
                	// Every id starts with an empty entry. Repeated ids share one key, so a later
                	// success of the same id removes an earlier failure entry.
                	for (int i=0; i<physicalIds.size(); i++) errorFile.put(physicalIds.get(i), "");

		    		errorIDReason.clear();

                    // Optional per-id details: logicalid, majorid and type are echoed into the
                    // result item, and forceLastVersion is read for the engine delete.
                    JSONObject pidToIds = new JSONObject();
                    if( data.contains("pidToIds")){
                        pidToIds = data.getJSONObject("pidToIds");
                    }

		    		for(int i=0; i<physicalIds.size(); i++ )
		    		{
                        // Set to 1 when the versioning path has already stored its own message in
                        // errorFile, which keeps the failure handling below from overwriting it.
                        int errorAdded = 0;

		    			String physicalId = physicalIds.get(i);
		    			if(physicalId!=null)
		    			{
							I3DXDeleteOutputs deleteOutputs = null;
		    				boolean isSuccessfullDeletion = true; 
		    				// An id that does not exist in the database skips all deletion and
		    				// counts as a success, so it appears in results rather than in the
		    				// report.
		    				DomainObject objDom = new DomainObject(physicalId);

		    				// Do works on the data object if exists in the database
		    				if( (null!=objDom) && (objDom.exists(context)) )
		    				{
		    					boolean checkExistence = false;
		    					
			    				if(!objDom.exists(context))
	 			  				{
			    					checkExistence = true;	    								
			    				}

			    				if(!checkExistence)
			    				{
                                    // A CID always goes to the versioning services. Otherwise the
                                    // choice is made from the request's type when one was given,
                                    // else from the id itself.
                                    boolean isCID = LifecycleServices.isCID(physicalId);
			    				
				    				boolean useNLVAPIforDeletion = false;
									if( true == isCID ){
										useNLVAPIforDeletion = true;
									}
                                    else{
                                        useNLVAPIforDeletion = (pidTypeAssoc.containsKey(physicalId)) 
                                                                ? LifecycleServices.useNLVAPIForDeleteByType(context, pidTypeAssoc.get(physicalId)) 
                                                                : LifecycleServices.useNLVAPIForDelete(context,physicalId);
                                    }
                                    
                                    lastVersionDeletion = false;
                                    // The versioning services are fetched once, for the first
                                    // object that needs them. The forceLastVersion flag is read
                                    // only in the else branch, which every engine-path object
                                    // reaches, and only the engine delete uses it.
                                    if( useNLVAPIforDeletion && null == _vs ){
                                        _vs = VersioningFactory.getVersioningServices();
                                    }
                                    else if( pidToIds.contains(physicalId) ){
                                        JSONObject pidIds = pidToIds.getJSONObject(physicalId);
                                        if( pidIds.contains("forceLastVersion") && "true".equalsIgnoreCase(pidIds.getString("forceLastVersion")) ){
                                            lastVersionDeletion = true;
                                        }
                                    }

                                    // Opens this object's own transaction when none is active.
                                    // This is the only place partSupExcp is passed on.
                                    if (!context.isTransactionActive())
                                    {
                                        LifecycleServices_Delete_Base.startContext(context, true, doCommit, partSupExcp);
                                    }

									if ( useNLVAPIforDeletion ) 
									{
					                	try{
                                            _vs.deleteVersion(context, physicalId, isCID);
					                		isSuccessfullDeletion = true;
					                	}catch(Exception e){
					                		isSuccessfullDeletion = false;
                                            // Uses the localized message, falling back to the
                                            // exception's toString when there is none.
                                            String msg = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.toString();

                                            // Task-list messages replace the text when it reports
                                            // a blocked check trigger; otherwise they are appended
                                            // after ": ". For example "Delete failed" with "Object
                                            // is locked" gives "Delete failed: Object is locked".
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
					                		// Stored as the final error text for this id;
					                		// errorAdded keeps the generic failure branch from
					                		// replacing it.
					                		errorFile.put(physicalId,msg);
                                            errorAdded = 1;
					                	}
					                	// Ends this object's transaction: commit on success, abort
					                	// on failure.
					                	if (context.isTransactionActive())
					                	{
					                		if (isSuccessfullDeletion) LifecycleServices_Delete_Base.commitContext(context, simulate, doCommit);
					                		else LifecycleServices_Delete_Base.abortContext(context, doCommit);
					                	}
									}	
									else 
									{
										try {
						   					// The engine gets a one-element input list, so each
						   					// object succeeds or fails on its own.
						   					I3DXDeleteInputBuilder inputBuilder = new I3DXDeleteInputBuilder(physicalId,
						   							false
						   					);  

						   					I3DXDeleteInput deleteInput = inputBuilder.build();
						                	
						            		ArrayList<I3DXDeleteInput> i3dxInputList = new ArrayList<I3DXDeleteInput>(); 
						            		i3dxInputList.add(deleteInput);
						           			
						                	//Invoke the API Delete with the input list and configuration object
						           		    I3DXDeleteOptions deleteOptions  = new I3DXDeleteOptions();
	                                        deleteOptions.setForceLastVersionDeletion(lastVersionDeletion);
						           		    deleteOutputs = I3DXDeleteEngine.executeDelete(context, i3dxInputList, deleteOptions);

						            		// A null output from the engine counts as a failure.
						            		isSuccessfullDeletion = false;
						            		if (null!=deleteOutputs){
						            			isSuccessfullDeletion = deleteOutputs.isSuccessfull();
						            		}
										} catch (Exception e) {
                                            String msg = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.toString();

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
                                            // Kept in errorIDReason so that the failure branch
                                            // below can turn it into the reported text.
                                            errorIDReason.put(physicalId, msg);
                                            isSuccessfullDeletion = false;
										}

				            			// The engine path ends its transaction here too, so the
				            			// next object starts without open work.
				            			if (isSuccessfullDeletion){
				            				if (context.isTransactionActive()) 
				            				{
				            					LifecycleServices_Delete_Base.commitContext(context, simulate, doCommit);
				            				}
				            	    	}else{

				            				if (context.isTransactionActive()) 
				            				{
				            					LifecycleServices_Delete_Base.abortContext(context, doCommit);
				            				}
					            		}
									}
			    				}
		    				}
			    			else
			    			{
		    					isSuccessfullDeletion = true;
			    			}
			    			
		    				// A success adds the id to results and drops its pending error entry.
		    				if(isSuccessfullDeletion == true)
			    			{  
			    				successCount++;
			    				
								JSONObject resultItem = new JSONObject();
								resultItem.put("physicalid", physicalId);
								listPhysicalIds.add(physicalId);
			    				if( errorFile.containsKey(physicalId) ) errorFile.remove(physicalId);
			    				// Post the data item to the result array
								if( pidToIds.contains(physicalId)) {
									JSONObject pidIds = pidToIds.getJSONObject(physicalId);
									
									// These three fields are copied only when pidToIds has an
									// entry for this id.
									resultItem.put("logicalid", pidIds.getString("logicalid"));
									resultItem.put("majorid", pidIds.getString("majorid"));
									resultItem.put("type", pidIds.getString("type"));
								}								
								resultData.put(resultItem);
			    	    	}else{
                                // Builds the text for failures the versioning path did not handle.
                                // It starts from the generic failure message and takes this id's
                                // caught exception text. When there are engine outputs, the
                                // engine's own errors, merged with task-list messages, replace
                                // that text under the same key.
                                if( 1 != errorAdded ){
                                    String errorMessage = NLSHelper.getNLSStringS("delete.delete.genericFailure", context);

                                    Map<String, String> tmpError = new HashMap<String, String>();
                                    if( errorIDReason.containsKey(physicalId) ){
                                        tmpError.put(physicalId, errorIDReason.get(physicalId));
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
                                        
                                        tmpError.put(physicalId, msg);
                                    }

                                    // Every key here is this id, so there is at most one entry.
                                    // Its value, with any "{0}" placeholder removed, replaces the
                                    // generic message; for example "Cannot delete {0}" becomes
                                    // "Cannot delete".
                                    if( tmpError.size() > 0 ){
                                        HashSet<String> setErrors = new HashSet<String>();

                                        // Only the first collected error is reported
                                        Iterator<Map.Entry<String, String>> keyValues = tmpError.entrySet().iterator();
                                        if( keyValues.hasNext() ){
                                            String cleanedError = keyValues.next().getValue().replace(" {0}", "").replace("{0}", "");
                                            if( setErrors.add(cleanedError) ){
                                                errorMessage = cleanedError;
                                            }
                                        }
                                    }
                                    
                                    // Overwrites the empty starting entry, so this id is reported
                                    // with this text.
                                    errorFile.put(physicalId, errorMessage);
                                }
			    	        }
		    			}
		    		}
            			
		    		// Each remaining entry becomes one report item, and the error count grows by
		    		// the number of entries. Hashtable enumeration has no fixed order, so report
		    		// items need not follow request order.
		    		if (errorFile.size() > 0)
		    		 {
		    			 Enumeration e = errorFile.keys();	    			 
		    			 while(e.hasMoreElements())
		    			 {
		    				 String error =(String)e.nextElement();	    				 
		    				 createErrorReport(errorData, (String)errorFile.get(error), error);
		    			 }

                        errorCount += errorFile.size();
		    		 }
				 }	    				 
			catch(Exception ex){
			   // A failure of the batch itself counts one error and adds a generic report item
			   // under the id "00000000". Any open transaction is aborted and a fresh one started.
			   errorCount++;
               createErrorReport(errorData, NLSHelper.getNLSStringS("delete.delete.genericFailure", context), "00000000");

               if (context.isTransactionActive())
				{
					LifecycleServices_Delete_Base.abortContext(context, doCommit);
					LifecycleServices_Delete_Base.startContext(context, true, doCommit);
				}
		     }
			    
			    if (successCount == 0 && errorCount > 0) 
			    {	
			    	status = "failure";
			    }	 
		   }

		   // Any transaction still open here, including one restarted in the catch above, is
		   // aborted rather than committed.
		   if (context.isTransactionActive())
		   {
			   LifecycleServices_Delete_Base.abortContext(context, doCommit);
		   }
		    		   
		   // Now assemble the final result object and return 
		   // it back to the client.	    
		    result.put("status", status);
			// The result carries status, results and report whenever the method reaches this
			// point.
			result.put("results", resultData);
		    result.put("report", errorData);
	        
		   	
	   } catch (Exception e) {
		   // If anything escapes, the trace is printed and the result is returned, possibly
		   // without any keys.
		   e.printStackTrace();
	   }
	   
	   return result; 
	   
   }
}
