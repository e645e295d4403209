/*
 * Deletes a batch of objects given by physical id and reports success or failure for each one.
 * Delete reads the ids, and optional types, from the "data" array. For each object that exists it
 * picks a route: the versioning API for CID ids and for types or objects that LifecycleServices
 * flags, otherwise the I3DX delete engine. Both routes first call doesModelHaveItems and refuse
 * the delete with a modelError message when subordinate items are found. Each item runs in its own
 * transaction, committed on success and aborted on failure, and failure texts are merged with
 * ClientTaskListMsgs messages before they go into the report.
 */
package com.lanvebex.lifecycle.implementations;

import static com.lanvebex.lifecycle.implementations.LifecycleServices_Delete_Base.*;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.i3dx.command.I3DXDeleteEngine;
import com.lanvebex.i3dx.command.I3DXDeleteInputBuilder;
import com.lanvebex.i3dx.core.model.I3DXDeleteOptions;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import matrix.db.Context;

public class LifecycleServices_Delete_XCADModelRepReference_default extends LifecycleServices_Delete_Base_IRPC{
	private static final String RESULT = "result";
	private Logger _logger = new Logger();

    /**
     * Returns {"options": [ {} ]}, an options array holding a single empty option object; an
     * exception is printed and whatever was built so far is returned.
     */
    public JSONObject GetOptions(Context ctx) {

        JSONObject opts = new JSONObject();
        try
        {
            JSONArray options = new JSONArray();
            JSONObject option = new JSONObject();

            options.put(option);
            opts.put("options", options);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
       
        return opts;
    }
    /**
     * Delete business objects
     */
    public JSONObject Delete(Context context, JSONObject jsonLifeCycleData) {
        // Stays empty if an exception escapes before the status, results and report keys are added
        // at the end of the method.
        JSONObject result = new JSONObject();
        // Created once for the whole batch; its collected messages are read after each failure and
        // either appended to the failure text or substituted for it.
        ClientTaskListMsgs ctlm = new ClientTaskListMsgs(context);
        try
        {
            // Becomes "failure" only when no item was deleted and at least one failed, so partial
            // success still reports "success", and an empty id list leaves it "success" with empty
            // arrays.
            String status = "success";
            // Receives {"physicalid": id} for each item counted as deleted, including ids whose
            // object no longer exists.
            JSONArray returnData = new JSONArray();
            // Filled by createErrorReport with one entry per failed item.
            JSONArray reportArray = new JSONArray();

            wholeStructure = false;
            ArrayList<String> phyIds = new ArrayList<>();
            HashMap<String, String> mapPhyIdToType = new HashMap<>();
            // Only the exact string "true" turns simulation on; it skips the log calls and the
            // child check, and it is passed to every commitContext call.
            boolean simulate = false;
            if (jsonLifeCycleData.contains("simulate") && "true".equals(jsonLifeCycleData.getString("simulate")))
                simulate = true;


            // Transactions stay on unless the exact string "false" is given; the flag is handed to
            // every commitContext, startContext and abortContext call.
            boolean performTransactions = true;
            if (jsonLifeCycleData.contains("performTransactions") && "false".equals(jsonLifeCycleData.getString("performTransactions")))
                performTransactions = false;

            // get phyIds from parameter data
            if (jsonLifeCycleData.contains("data"))
            {
                JSONArray jsonData = jsonLifeCycleData.getJSONArray("data");
                if (jsonData != null)
                {
                    for (int i = 0; i < jsonData.length(); i++)
                    {
                        JSONObject o = jsonData.getJSONObject(i);
                        // Entries without "physicalid" are skipped; "type" is recorded only when
                        // present, and an id without a type is later routed by checking the object
                        // id itself.
                        if (o.contains("physicalid"))
                        {
                           String sphyId = o.getString("physicalid");
                            phyIds.add(sphyId);
                            if (o.contains("type"))
                            {
                                mapPhyIdToType.put(sphyId,o.getString("type"));

                            }

                        }
                    }
                }
            }
            // Counters that decide the overall status after the loop.
            int deleted = 0;
            int failed = 0;
            if (0 < phyIds.size())
            {
                try
                {
                    // A transaction already open on entry is committed first, so that aborting
                    // after a failed item discards only that item's changes; then a fresh
                    // transaction is started.
                    if (context.isTransactionActive())
                        commitContext(context, simulate, performTransactions);
                    if (!context.isTransactionActive())
                        startContext(context, true, performTransactions);

                    JSONObject response = new JSONObject();

                    response.put(RESULT, "success");

                    /*
                     * We need to be able to report success or failure for each item
                     */
                    List<String> deletedPids = phyIds;
                    /*
                     * Tells us we have pbs of some sort.
                     */
                    Map<String,String> rollbackObjectsMessagesMap = new HashMap<>();

                    int numItems = deletedPids.size();
                    if (!simulate)
                    {
                        _logger.Log("###Completed List Size to Delete:%d",numItems);
                    }

                    int cnt = 0;
                    
                    // One versioning service instance is shared by all items that take the
                    // versioning route.
                    IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

                    // Optional per-id settings keyed by physical id; only the "forceLastVersion"
                    // entry is read, and only on the I3DX route.
                    JSONObject jsPhyIdsToAdd = new JSONObject();
                    
                    if (jsonLifeCycleData.contains("pidToIds"))
                    	jsPhyIdsToAdd = jsonLifeCycleData.getJSONObject("pidToIds");
                    
                    for (int i = 0; i < numItems; i++)
                    {
                        // Starts false, so a null id falls through to the failure branch.
                        boolean bResult = false;
                        I3DXDeleteOutputs i3dxDeleteOutputs = null;
                        String objid = deletedPids.get(i);
                        if (null != objid)
                        {
                        		DomainObject domObj = new DomainObject(objid);
                        		// An id whose object does not exist counts as deleted and is added
                        		// to the results without any delete call.
                        		if (null == domObj || true != domObj.exists(context) )
                        		{

                        			bResult =  true;
                       
                        		}
                        		else //DomainObject valid / exists
                        		{
                        			// Any Throwable from routing or deletion reaches the catch at
                        			// the end of this block, which records its message against the
                        			// id.
                        			try
                                    {

                                         String sObjType = null;




                                         if (!simulate)
                                        {
                                            _logger.Log("Deleting Object:%s",new String[] {objid});
                                        }
                             
                                        List<String> listError = new ArrayList<String>();
                                        boolean bDeleteWithNRP = false;
                                        boolean cidOId = false;
                                        
                                        // Route choice: a CID id always uses the versioning API;
                                        // otherwise the type from the request decides when one was
                                        // given, and failing that the object id itself is checked.
                                        cidOId = LifecycleServices.isCID(objid);
                                        if (cidOId)
                                        {
                                            bDeleteWithNRP = true;
                                        }
                                        else
                                        {
                                            if (mapPhyIdToType.containsKey(objid))
                                            {
                                                sObjType = mapPhyIdToType.get(objid);
                                                bDeleteWithNRP =  LifecycleServices.useNLVAPIForDeleteByType(context,sObjType);
                                            }
                                            else {

                                                bDeleteWithNRP =  LifecycleServices.useNLVAPIForDelete(context, objid);
                                            }
                                        }

                                        // CID objects and NLV types are deleted through the versioning API
                                      
                                        if ( null != objid && true == bDeleteWithNRP) 
                                        {
                                            // check if model has children first
                                            // we can only delete if there are no children
                                        	List<String> listNLVChildren = new ArrayList<String>();
                                        	// In simulation the children list stays empty, so the
                                        	// delete goes ahead without the child check.
                                        	if (!simulate)
                                        	{
                                        		listNLVChildren = doesModelHaveItems(context, objid);
                                        		
                                        	}
                                            // A non-empty list blocks deletion and is turned into
                                            // the failure message.
                                            if (listNLVChildren.isEmpty()) {
                                                //Use the versioning API
                                                try
                                                {
                                                	// The CID flag tells the versioning service which
                                                	// kind of id it receives.
                                                	versioningServices.deleteVersion(context, objid, cidOId);
                                                 bResult = true;
                                                }
                                                catch (Exception e)
                                                {
                                                    bResult = false;
                                                    // Get exception message
                                                    String msg = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.toString();

                                                    // Get specific error messages
                                                    if (ctlm.hasMessages())
                                                    {
                                                        // When the exception text contains "Check trigger
                                                        // blocked event", the client task messages replace
                                                        // it; otherwise they are appended after ": ", e.g.
                                                        // "Delete failed" plus "Object locked" gives "Delete
                                                        // failed: Object locked".
                                                        String s = ctlm.getMessages().trim();
                                                        if (s.length() > 0)
                                                        {
                                                            if (msg.contains("Check trigger blocked event"))
                                                                msg = s;
                                                            else
                                                                msg = msg.concat(": ").concat(s);
                                                        }
                                                    }

                                                    // Stored against the id so the failure branch after
                                                    // this block can use it as the report message.
                                                    rollbackObjectsMessagesMap.put(objid, msg);

                                                }
                                         
                                            }

                                            else
                                            {
                                            	// With children present no delete is attempted, and
                                            	// the message lists the children, as modelError
                                            	// builds it.
                                            	String msg = modelError(
                                            			context, listNLVChildren);
                                                
                                                // Get specific error messages
                                                if (ctlm.hasMessages())
                                                {
                                                    String s = ctlm.getMessages().trim();
                                                    if (s.length() > 0)
                                                    {
                                                        if (msg.contains("Check trigger blocked event"))
                                                            msg= s;
                                                        else
                                                            msg = msg.concat(": ").concat(s);
                                                    }
                                                }

                                                rollbackObjectsMessagesMap.put(objid, msg);
                                            }
                                            

                                        }
                                        else { //continue to use IRPC
                                            // we can only delete if there are no children
                                        	List<String> listNLVChildren = new ArrayList<String>();
                                        	if (!simulate)
                                        	{
                                        		// Same child check as on the versioning route; only
                                        		// the delete call differs.
                                        		listNLVChildren = doesModelHaveItems(context, objid);

                                        	}
                                            if (listNLVChildren.isEmpty()) {

                                                try {
                                                   //Use the I3DX delete engine
                                                   I3DXDeleteInputBuilder inputBuilder = new I3DXDeleteInputBuilder(objid, false);

                                                   ArrayList i3dxDeleteInputs = new ArrayList<>();

                                                   // The engine receives a one-element input list, so
                                                   // each call deletes exactly this object.
                                                   i3dxDeleteInputs.add(inputBuilder.build());

                                                   boolean forceLastVersionDeletion = false;  // Initialize as false
                                                   // forceLastVersion is compared case-insensitively,
                                                   // e.g. {"pid1": {"forceLastVersion": "TRUE"}} forces
                                                   // last-version deletion for pid1 only, and a missing
                                                   // entry leaves it false.
                                                   if (jsPhyIdsToAdd.contains(objid))
                                                   {
                                                       JSONObject jsPhyIdToAdd = jsPhyIdsToAdd.getJSONObject(objid);
                                                       if( jsPhyIdToAdd.contains("forceLastVersion")
                                                               && "true".equalsIgnoreCase(jsPhyIdToAdd.getString("forceLastVersion")))
                                                       {
                                                           forceLastVersionDeletion = true;
                                                       }
                                                   }
                                                   I3DXDeleteOptions i3dxDeleteOptions = new I3DXDeleteOptions();
                                                   //Set ForceLastVersionDeletion to true if required
                                                   i3dxDeleteOptions.setForceLastVersionDeletion(forceLastVersionDeletion);
                                                   // The outputs are held in a variable declared
                                                   // outside the try so the failure branch can read the
                                                   // engine's errors from them.
                                                   i3dxDeleteOutputs = I3DXDeleteEngine.executeDelete(context, i3dxDeleteInputs, i3dxDeleteOptions );

                                                   // A null output is taken as success; otherwise the
                                                   // engine's own success flag decides.
                                                   bResult = true;
                                                   if(null != i3dxDeleteOutputs)
                                                   {
                                                       bResult = i3dxDeleteOutputs.isSuccessfull();
                                                   }

                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    bResult = false;
                                                    // Get exception message
                                                    String msg = (null != e.getLocalizedMessage()) ? e.getLocalizedMessage() : e.toString();

                                                    // Get specific error messages
                                                    if (ctlm.hasMessages())
                                                    {
                                                        String s = ctlm.getMessages().trim();
                                                        if (s.length() > 0)
                                                        {
                                                            if (msg.contains("Check trigger blocked event"))
                                                                msg = s;
                                                            else
                                                                msg = msg.concat(": ").concat(s);
                                                        }
                                                    }

                                                    rollbackObjectsMessagesMap.put(objid, msg);

                                                }

                                            }

                                            else {

                                                // Built the same way as on the versioning route,
                                                // then merged with client task messages.
                                                String msg = modelError(
                                                        context, listNLVChildren);

                                                // Get specific error messages
                                                if (ctlm.hasMessages())
                                                {
                                                    String s = ctlm.getMessages().trim();
                                                    if (s.length() > 0)
                                                    {
                                                        if (msg.contains("Check trigger blocked event"))
                                                            msg= s;
                                                        else
                                                            msg = msg.concat(": ").concat(s);
                                                    }
                                                }

                                                rollbackObjectsMessagesMap.put(objid, msg);

                                            }


                                        }
                                            
                                    } //TRY
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                    bResult = false;

                                    // Get exception message
                                    String msg = (null != throwable.getLocalizedMessage()) ? throwable.getLocalizedMessage() : throwable.toString();

                                    // Get specific error messages
                                    if (ctlm.hasMessages())
                                    {
                                        String s = ctlm.getMessages().trim();
                                        if (s.length() > 0)
                                        {
                                            if (msg.contains("Check trigger blocked event"))
                                                msg = s;
                                            else
                                                msg = msg.concat(": ").concat(s);
                                        }
                                    }

                                    rollbackObjectsMessagesMap.put(objid, msg);
                                }
                        		}
                        	
                        }

                        // Success commits this item's work and opens a new transaction for the
                        // next item, so later failures cannot roll it back.
                        if (bResult)
                        {
                            // The object was deleted - commit and restart the transaction.
                            if (context.isTransactionActive())
                            {
                                commitContext(context, simulate, performTransactions);
                                startContext(context, true, performTransactions);
                            }

                            deleted++;
                            JSONObject resultObject = new JSONObject();
                            resultObject.put("physicalid", objid);
                            phyIds.add(objid);
                            returnData.put(resultObject);
                        }
                        else
                        {
                            if (!simulate)
                            {
                                _logger.Log("DELETE KO, getting message...");
                            }
                            failed++;


                            // The generic localized text is the fallback report message when no
                            // specific message was captured for this id.
                            String messageId ="delete.delete.genericFailure";
                            String errMessage = NLSHelper.getNLSStringS(messageId,context);
                            Map<String,String> failedToDeleteObjectsMap = new HashMap<>();

                            if (rollbackObjectsMessagesMap.containsKey(objid))
                            {
                                failedToDeleteObjectsMap.put(objid, rollbackObjectsMessagesMap.get(objid));
                            }


                            // Outputs exist only when executeDelete returned, for example with a
                            // false success flag; their errors, merged with client task messages,
                            // replace any message recorded earlier for this id.
                            if (i3dxDeleteOutputs != null)
                            {

                                String i3dxErrorMessage = getI3DXErrors (context, i3dxDeleteOutputs);
                                // Get specific error messages
                                if (ctlm.hasMessages())
                                {
                                    String s = ctlm.getMessages().trim();
                                    if (s.length() > 0)
                                    {
                                        if (i3dxErrorMessage.contains("Check trigger blocked event"))
                                            i3dxErrorMessage = s;
                                        else
                                            i3dxErrorMessage = i3dxErrorMessage.concat(": ").concat(s);
                                    }
                                }


                                failedToDeleteObjectsMap.put(objid, i3dxErrorMessage);




                            }
                            // The map is keyed by this id alone, so it holds at most one entry;
                            // that message becomes the report text with its {0} placeholder
                            // removed, e.g. "Cannot delete {0}" becomes "Cannot delete".
                            if (failedToDeleteObjectsMap.size() > 0)
                            {

                                Iterator<Map.Entry<String, String>> it = failedToDeleteObjectsMap.entrySet().iterator();
                                String errorKey = new String();
                                Set<String> hsetMessages = new HashSet<String>();
                                if (it.hasNext())
                                {
                                    Map.Entry<String, String> entryMsg = it.next();
                                    errorKey = entryMsg.getValue();
                                    errorKey = errorKey.replace(" {0}", "").replace("{0}", "");
                                    if (true == hsetMessages.add(errorKey))
                                        errMessage = errorKey;
                                }
                            }


                            // Adds one report entry for this id carrying the chosen message.
                            createErrorReport(reportArray, errMessage, objid);



                            // Roll back the context and restart the transaction
                            if (context.isTransactionActive())
                            {
                                // Abort discards only this item's changes, because the previous
                                // item was already committed or aborted, and a new transaction is
                                // opened for the next item.
                                abortContext(context, performTransactions);
                                startContext(context, true, performTransactions);
                            }
                        }
                    } // for(...)

                } // end try
                catch (Exception e)
                {
                    // An exception outside the per-item handling ends the loop; the remaining ids
                    // are neither deleted nor reported, and a single generic entry is added under
                    // a fixed id string.
                    e.printStackTrace();
                    failed++;

                    String messageId ="delete.delete.genericFailure";
                    String errMessage = NLSHelper.getNLSStringS(messageId,context);
                    String objid ="00000000";
                    createErrorReport(reportArray, errMessage, objid);

                    // Roll back the context and restart the transaction
                    if (context.isTransactionActive())
                    {
                        abortContext(context, performTransactions);
                        startContext(context, true, performTransactions);
                    }
                }

                // Only an all-failed batch is reported as a failure.
                if (deleted == 0 && 0 < failed)
                {
                    status = "failure";
                }
            }

            // Every item ends with a commit or abort followed by a restart, so the transaction
            // open here comes from the last restart and is aborted to close it.
            if (context.isTransactionActive())
                abortContext(context, performTransactions);

            result.put("status", status);
            result.put("results", returnData);
            result.put("report", reportArray);

        } //TRY
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return result;
    }

    /*
     * Does the item have any children?
     */
    private ArrayList<String> doesModelHaveItems(Context context, String objectId) {
        // Returns the list from LifecycleServices.expandXCADModelRepReference. A missing object,
        // or an expansion that throws, gives an empty list, which callers treat as having no
        // items.
        ArrayList<String> result = new ArrayList<>();

        try {
            //does object exist
            DomainObject domObj = new DomainObject(objectId);
            if (null != domObj && true == domObj.exists(context)) {
                result = LifecycleServices.expandXCADModelRepReference(context, domObj);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // there are no items subordinate to this model if our expansion
        // turns up short
        return result;
    }

    /*
     * Message depends on whether there are subordinate items.
     */
    private String modelError(Context context, List<String> children)
    {
        // With an empty list it falls back to the generic failure text.
        if (children.isEmpty())
        {
            String messageId ="delete.delete.genericFailure";
            return NLSHelper.getNLSStringS(messageId,context);
        }

        // The localized text receives the joined child list as its first format argument.
        String messageText = NLSHelper.getNLSStringS("delete.delete.modelHasItems",context);
        // Children are joined as a parenthesized comma list, e.g. ids A and B give "(A,B)".
        StringJoiner csv = new StringJoiner(",", "(", ")");

        children.forEach(csv::add);

        return MessageFormat.format(messageText, csv.toString());
    }
}
