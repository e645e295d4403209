/*
 * Serves a set of JSON POST endpoints under /newbranch that prepare and run a new-branch operation
 * on selected objects. Each endpoint opens an authenticated context, starts a transaction, parses
 * the request body and hands it to one business method. Any exception is logged and turned into
 * the reply by LifecycleServices.getResponseFromException. The four prepare endpoints always abort
 * their transaction, so they only read; execute_newbranch goes through newBranchOperation, which
 * commits when at least one branch result is kept. The business methods share one input shape, a
 * "data" array of items keyed by objectId or physicalid, and echo each item back in "results" with
 * extra fields, next to "status" and "report".
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.attributesmngt.models.ReadAttributesOptions;
import com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator;
import com.lanvebex.basicServicesClasses.ENOMaskDefinition;
import com.lanvebex.basicServicesClasses.ENOMaskOptions;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject;
import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.implementations.LifecycleServices_NewBranch_NLR;
import com.lanvebex.lifecycle.services.AggregatedRepChild;
import com.lanvebex.lifecycle.services.BusinessLogicForResuableObjects;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.lifecycle.services.attachToFolder.AttachToFolder;
import com.lanvebex.lifecycle.services.attachToFolder.AttachToFolderException;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.message.MessageConnector;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/newbranch")
public class NewBranchResource extends RestService
{
    /**
     * Logger for this resource; its entry/exit calls bracket each business method, and its trace
     * lines are only built when trace is enabled.
     */
    private static final XLogger _logger = XLoggerFactory.getXLogger("ENOLifecycleWebServices_NewBranch");
    /**
     * Marker attached to the trace, info and warn lines of the business methods so they can be
     * filtered apart from the request-level lines.
     */
    private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

    /**
     * Factory built once with no configuration map; sendEvents uses it to create the small payload
     * object sent with each event.
     */
    private final static JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory((Map<String, ?>) null);

    
    /**
     * Expands the selection with the once-instantiable representation children of each selected
     * object, or returns a failure report. Because the transaction is always aborted, nothing
     * touched while reading is kept.
     */
    @POST  
    @Path("/prepare_newbranch_completesel")
    @Consumes({ MediaType.APPLICATION_JSON,"application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON,"application/ds-json" })
    public Response prepareNewBranchCompleteSel(@Context HttpServletRequest request,
                                                @Context HttpServletResponse response,
                                                String strJSONInput) throws Exception
    {
    	// The empty object is only the default body; it is replaced by the business result before
    	// the success reply is built.
    	@SuppressWarnings("unused")
        JsonObjectBuilder jOutBuilder = Json.createObjectBuilder();
        JsonObject jOut = jOutBuilder.build();
        // The context is closed by try-with-resources whichever way the block exits, including the
        // early error return from the outer catch.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) 
        {
			_logger.info("prepareNewBranchCompleteSel user:{} role:{}", ctx.getUser(), ctx.getRole());
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			
			if(!ctx.isConnected()) {
				ctx.connect();
			}
			// The transaction must be open before any database read in the business method; every
			// path below ends it with an abort.
			ctx.start(true);
			try {
				JsonReader jReader = Json.createReader(new StringReader(strJSONInput));
				JsonObject jobj = jReader.readObject();
				
				String targetOperation = "NewBranch";
				
				jOut = prepareLifecycleOperationCompleteSel(ctx,targetOperation,jobj);
			} catch (Exception ex) {
				// Aborting before rethrowing leaves no open transaction when the context is closed
				// by the enclosing try.
				if(ctx.isTransactionActive()) {
					ctx.abort();
				}
				throw ex;
			}
			
			// Prepare calls never commit: whatever the business method did inside the transaction
			// is discarded here.
			if (ctx.isTransactionActive()) {
				ctx.abort();
			}
		} catch(Exception ex){
				// This catch also covers failures of authentication, connection and JSON parsing,
				// so a malformed body comes back as an error response rather than an unhandled
				// exception.
				_logger.error("prepareNewBranchCompleteSel failed "+ ex.toString());
				_logger.catching(ex);;
				return LifecycleServices.getResponseFromException(ex);
		}
		_logger.info("prepareNewBranchCompleteSel OK");
		// The reply is always sent as application/json, even when the request used the ds-json
		// media type.
		return Response.ok(jOut.toString(),MediaType.APPLICATION_JSON_TYPE).build();
        
    }
    
    
    /**
     * Reports, for each selected object, the evolution and major-revision availability of its
     * type, plus one global flag about new revisions; runs in a transaction that is always
     * aborted.
     */
    @POST  
    @Path("/prepare_newbranch_checkavailability")
    @Consumes({ MediaType.APPLICATION_JSON,"application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON,"application/ds-json" })
    public Response prepareNewBranchCheckAvailability(@Context HttpServletRequest request,
                                                      @Context HttpServletResponse response,
                                                      String strJSONInput) throws Exception
    {
    	@SuppressWarnings("unused")
        JsonObjectBuilder jOutBuilder = Json.createObjectBuilder();
        JsonObject jOut = jOutBuilder.build();
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) 
        {
			_logger.info("prepareNewBranchCheckAvailability user:{} role:{}", ctx.getUser(), ctx.getRole());
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			
			if(!ctx.isConnected()) {
				ctx.connect();
			}
			ctx.start(true);
			try {
				JsonReader jReader = Json.createReader(new StringReader(strJSONInput));
				JsonObject jobj = jReader.readObject();
				
				String targetOperation = "NewBranch";
				
				// The operation name is passed on so only warnings relevant to NewBranch are
				// logged for missing availability properties.
				jOut = prepareNewBranchCheckAvailability(ctx,targetOperation,jobj);
			} catch (Exception ex) {
				if(ctx.isTransactionActive()) {
					ctx.abort();
				}
				throw ex;
			}
			
			if (ctx.isTransactionActive()) {
				ctx.abort();
			}
		} catch(Exception ex){
				_logger.error("prepareNewBranchCheckAvailability failed "+ ex.toString());
				_logger.catching(ex);;
				return LifecycleServices.getResponseFromException(ex);
		}
		_logger.info("prepareNewBranchCheckAvailability OK");
		return Response.ok(jOut.toString(),MediaType.APPLICATION_JSON_TYPE).build();
    }
    
    /**
     * Returns the requested attributes of each selected object, with localized type and state
     * names and, when asked, a thumbnail URL.
     */
    @POST  
    @Path("/prepare_attributeslist")
    @Consumes({ MediaType.APPLICATION_JSON,"application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON,"application/ds-json" })
    public Response prepareAttributesList(@Context HttpServletRequest request,
                                          @Context HttpServletResponse response,
                                          String strJSONInput) throws Exception
    {
    	@SuppressWarnings("unused")
        JsonObjectBuilder jOutBuilder = Json.createObjectBuilder();
        JsonObject jOut = jOutBuilder.build();
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) 
        {
			_logger.info("prepareAttributesList user:{} role:{}", ctx.getUser(), ctx.getRole());
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			
			if(!ctx.isConnected()) {
				ctx.connect();
			}
			ctx.start(true);
			try {
				// The server base URL is read before parsing; when it is null or empty, no
				// imageUrl is computed for the objects.
				String strBaseURL = CAAWebServicesUtil.get3DSpaceURL(ctx);
		        
				JsonReader jReader = Json.createReader(new StringReader(strJSONInput));
				JsonObject jobj = jReader.readObject();
				
				jOut = prepareAttributesList(ctx,strBaseURL,jobj);
			} catch (Exception ex) {
				if(ctx.isTransactionActive()) {
					ctx.abort();
				}
				throw ex;
			}
			
			if (ctx.isTransactionActive()) {
				ctx.abort();
			}
		} catch(Exception ex){
				_logger.error("prepareAttributesList failed "+ ex.toString());
				_logger.catching(ex);;
				return LifecycleServices.getResponseFromException(ex);
		}
		_logger.info("prepareAttributesList OK");
		return Response.ok(jOut.toString(),MediaType.APPLICATION_JSON_TYPE).build();
    }
    
    
    /**
     * Returns, for each selected object, the attribute mask of the NewBranch form and any computed
     * label; read-only like the other prepare endpoints.
     */
    @POST  
    @Path("/prepare_newbranch_maskattributes")
    @Consumes({ MediaType.APPLICATION_JSON,"application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON,"application/ds-json" })
    public Response prepareNewBranchMaskAttributes(@Context HttpServletRequest request,
                                                   @Context HttpServletResponse response,
                                                   String strJSONInput) throws Exception
    {
        JsonObjectBuilder jOutBuilder = Json.createObjectBuilder();
        JsonObject jOut = jOutBuilder.build();
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) 
        {
			_logger.info("prepareNewBranchMaskAttributes user:{} role:{}", ctx.getUser(), ctx.getRole());
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			
			if(!ctx.isConnected()) {
				ctx.connect();
			}
			ctx.start(true);
			try {
				JsonReader jReader = Json.createReader(new StringReader(strJSONInput));
				JsonObject jobj = jReader.readObject();
				
				String targetOperation = "NewBranch";
				
				// The operation name also serves as the form id when the attributes to display are
				// read.
				jOut = prepareNewBranchMaskAttributes(ctx,targetOperation,jobj);
			} catch (Exception ex) {
				if(ctx.isTransactionActive()) {
					ctx.abort();
				}
				throw ex;
			}
			
			if (ctx.isTransactionActive()) {
				ctx.abort();
			}
		} catch(Exception ex){
				_logger.error("prepareNewBranchMaskAttributes failed "+ ex.toString());
				_logger.catching(ex);;
				return LifecycleServices.getResponseFromException(ex);
		}
		_logger.info("prepareNewBranchMaskAttributes OK");
		return Response.ok(jOut.toString(),MediaType.APPLICATION_JSON_TYPE).build();
    }
    
    
    /**
     * Runs the new-branch operation itself; it is the only endpoint whose transaction can be
     * committed, inside newBranchOperation.
     */
    @POST
    @Path("/execute_newbranch")
    @Consumes({ MediaType.APPLICATION_JSON,"application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON,"application/ds-json" })
    public Response newBranch(@Context HttpServletRequest request,
                              @Context HttpServletResponse response,
                              String strJSONInput) throws Exception
    {
        // Created before any work and handed to the background notification sent at the end of a
        // completed call.
        DurationChecker perfLog = new DurationChecker();
    	@SuppressWarnings("unused")
        JsonObjectBuilder jOutBuilder = Json.createObjectBuilder();
        JsonObject jOut = jOutBuilder.build();
        // Stays null if getting, connecting or starting the context fails, and is passed to the
        // tracker in that state from the outer catch.
        ENOCollabTrackerObject collabTrackerEvent = null;
        try (matrix.db.Context ctx = getAuthenticatedContext(request, true)) 
        {
			_logger.info("newBranch user:{} role:{}", ctx.getUser(), ctx.getRole());
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			
			if(!ctx.isConnected()) {
				ctx.connect();
			}
			ctx.start(true);
			// The tracker event is started only once the transaction is open, and the input is
			// recorded before the operation runs so it is attached even when the operation throws.
			collabTrackerEvent = ENOCollabTracker.initEvent(request, ctx);
			try {
				JsonReader jReader = Json.createReader(new StringReader(strJSONInput));
				JsonObject jobj = jReader.readObject();
				ENOCollabTracker.setInputMessage(collabTrackerEvent, jobj);
				jOut = newBranchOperation(ctx,jobj);
        	} 
        	catch (Exception ex) 
        	{
                // The transaction is ended before the client tasks are read and before any
                // exception leaves this block.
                if(ctx.isTransactionActive()) {
                    ctx.abort();
                }
                
                // On a MatrixException, collect the UXMessage texts found after the "#FSMP#" marker
                // of the client tasks and rethrow them in a new MatrixException
                if (ex instanceof MatrixException)
                {
                    MatrixException outputException = null;

                    // Client tasks are refreshed first so the list read next holds the tasks
                    // reported by the failed call.
                    ctx.updateClientTasks();
                    ClientTaskList clientTasks = ctx.getClientTasks();
                    for (Iterator it = clientTasks.iterator(); it.hasNext();) 
                    {
                        ClientTask clientTask = (ClientTask) it.next();
                        if (clientTask != null)
                        {
                            String clientTaskData = clientTask.getTaskData();
                            _logger.info("Got client task : {}", clientTaskData);
                            
                        	// Only tasks holding the marker are parsed; the text after the first
                        	// marker must be a JSON object with a "type" string, otherwise parsing
                        	// throws and that exception replaces the original one. Example:
                        	// "x#FSMP#{\"type\":\"UXMessage\",\"data\":{\"message\":\"M\"}}"
                        	// yields the message "M".
                        	if (clientTaskData.contains("#FSMP#"))
                        	{
                        		String jsonMaskTaskData = clientTaskData.substring(clientTaskData.indexOf("#FSMP#") + "#FSMP#".length());
                        		JsonReader jsonReader = Json.createReader(new ByteArrayInputStream(jsonMaskTaskData.getBytes(StandardCharsets.UTF_8)));
                                JsonObject jsonObject = jsonReader.readObject();
                                if ("UXMessage".equals(jsonObject.getString("type")))
                                {
                                    JsonObject jsonDataObj = jsonObject.getJsonObject("data");
                                    if (jsonDataObj != null)
                                    {
                                        String message = jsonDataObj.getString("message");
                                        if (message != null)
                                        {
                                    		// One exception gathers the messages of every matching
                                    		// task, created lazily on the first message found.
                                    		if (outputException == null)
                                    			outputException = new MatrixException();
                                			outputException.addMessage(message);
                                        }
                                    }
                                }
                        	}
                        }
                    }
                    // When no task produced a message, the original MatrixException is rethrown
                    // unchanged below.
                    if (outputException != null)
                    	throw outputException;
                }
                
				throw ex;
			}
			
			// newBranchOperation has already committed or aborted in most cases; this only ends a
			// transaction that is still open.
			if (ctx.isTransactionActive()) {
				ctx.abort();
			}
            NotificationServices.BackgroundNotificationStatus status;
            // Only a "status" of exactly "success" maps to Success; any other value, or a missing
            // key, counts as Failure.
            if (jOut.containsKey("status"))
            {
                if (jOut.getString("status").equals("success"))
                    status = NotificationServices.BackgroundNotificationStatus.Success;
                else
                    status = NotificationServices.BackgroundNotificationStatus.Failure;
            }
            else
                status = NotificationServices.BackgroundNotificationStatus.Failure;
            
            // Sent after the transaction is finished, with the raw request text, the timing object
            // and the mapped status; whether a notification is actually sent is decided inside the
            // call.
            NotificationServices.sendBackgroundNotificationIf(ctx,
            		request,
            		strJSONInput,
            		perfLog,
                    NotificationServices.BackgroundNotificationCommand.NewBranch,
                    status);
		} catch(Exception ex) {
				_logger.error("newBranch failed "+ ex.toString());
				_logger.catching(ex);
                // The failure path closes the tracker event without a reply body; the success path
                // below closes it with the reply.
                ENOCollabTracker.finalyzeCheckSendEventException(collabTrackerEvent);
				return LifecycleServices.getResponseFromException(ex);
		}
        ENOCollabTracker.finalyzeCheckSendEvent(collabTrackerEvent, jOut);
		_logger.info("newBranch OK");
		return Response.ok(jOut.toString(),MediaType.APPLICATION_JSON_TYPE).build();
    }
    
    //
    // Business Logic
    //
    
    protected static class NBThumbnailInfo extends ObjectWrapperAbstract
    {
        /**
         * Carries only a type name for the icon lookup in prepareAttributesList; the type is
         * handed to the parent wrapper.
         */
        public NBThumbnailInfo(String strType) {
            super(strType);
        }

        /**
         * Returns null for any attribute name; no attribute values are carried besides the
         * constructor's type.
         */
        public List<String> getAttribute(String strName) {
            return null;
        }
    }
    
    /**
     * Builds the list of ids to process: every selected id first, then each VPMRepInstance-linked
     * once-instantiable rep child found one level below a selected object, with a parentid and a
     * visible flag. If a selected object is itself once-instantiable and is not also a rep child
     * of another selected object, a failure report naming that object is returned instead.
     */
    public JsonObject prepareLifecycleOperationCompleteSel(matrix.db.Context context, String targetOperation, JsonObject jobj) throws Exception
    {
        _logger.entry("{} prepareLifecycleOperationCompleteSel for {}",context.getCEStamp(),targetOperation);
        
        HashMap<String,JsonObject> roots = new HashMap<String,JsonObject>();
        StringList selectedIds = new StringList();
        if (jobj != null && jobj.containsKey("data"))
        {
            JsonArray jArray = jobj.getJsonArray("data");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                	JsonObject jItem = jArray.getJsonObject(i);
                    if (jItem != null)
                    {
                        // An item's key is its objectId when present, else its physicalid, else
                        // the empty string. A repeated id appears twice in selectedIds while roots
                        // keeps only the last item for it.
                        String physicalId = "";
                        
                        if (jItem.containsKey("physicalid"))
                            physicalId = jItem.getString("physicalid");
                        
                        if (jItem.containsKey("objectId"))
                            physicalId = jItem.getString("objectId");
                        
                        roots.put(physicalId, jItem);
                        selectedIds.add(physicalId);
                    }
                }
            }
        }
        
        // check if selected or children object types are Once Instantiable.
    	Map<String, Boolean> reusableObjects = new HashMap<>();
    	// These five selects are read in one call for every selected id, keyed by physicalid, and
    	// serve both the once-instantiable test and the failure report.
    	StringList busSelect = new StringList();
    	busSelect.add("type"); // Type Of Object.
    	busSelect.add("name"); // Name Of Object.
    	busSelect.add("revision"); // Revision Of Object.
    	busSelect.add("attribute[PLMEntity.V_Name]"); // Title of Object.
    	busSelect.add("attribute[PLMCoreRepReference.V_isOnceInstantiable]");

    	
    	
        Map<String,BusinessObjectWithSelect> busMap = LifecycleServices.getSelectBusObjectData(context,roots.keySet(),busSelect,"physicalid");

    	
    	
    	// Check if any Object is Once Instantiable
		for(String busId:busMap.keySet()) {
			// Only the exact text "TRUE" marks a selected object as once-instantiable.
			if(((BusinessObjectWithSelect) busMap.get(busId)).getSelectData("attribute[PLMCoreRepReference.V_isOnceInstantiable]").equals("TRUE")) {
				// false marks a selected object that is once-instantiable; it turns to true below
				// if the same object is also returned as a rep child of another selected object.
				reusableObjects.put(busId, false);
			}
		}
        
    	
    	// selected objects first, then their once-instantiable rep children
    	ArrayList<String> ids = new ArrayList<>();
    	
	
        // Position where appended children start in ids; only the trace loop further down uses it.
        int no_check_index = selectedIds.size();
        Map<String,Boolean> visibleById = new HashMap<>();
        HashMap<String,String> parentById = new HashMap<>();

        
        // All selected ids go first, visible, so they keep the front of the list ahead of any
        // children.
        for (Iterator iterator1 = selectedIds.iterator(); iterator1.hasNext();) 
        {
        	String cntTemp1 = "";
        	cntTemp1 = (String) iterator1.next();
        	ids.add(cntTemp1);
        	visibleById.put(cntTemp1,true);
        }
        for(Iterator iterator = selectedIds.iterator(); iterator.hasNext();)
        {
        	String cntTemp = "";
        	cntTemp = (String) iterator.next();
        	
        	ArrayList<AggregatedRepChild> list = new ArrayList<>();
        	ArrayList<Boolean> onceInstantiable = new ArrayList<>();
        	
        	// Fills two parallel lists: index j in both refers to the same child, and the boolean
        	// holds whether the linking relationship is a kind of VPMRepInstance.
        	getRepChildrenImpl(context,new DomainObject(new BusinessObject(cntTemp)),list,onceInstantiable);
            for (int j=0; j<list.size(); j++)
            {
                AggregatedRepChild repObj = list.get(j);
                boolean isOnceInstantiable = onceInstantiable.get(j);
            	
                // Every returned child is marked true, which also clears the failure flag set
                // earlier when the child is one of the selected objects.
                reusableObjects.put(repObj.pid, true);
                
                // Only children linked by a VPMRepInstance relationship are added to the output.
                if (isOnceInstantiable)
                {
                    // The child is visible unless its usage is null or "3DPart". Example: usage
                    // "3DPart" gives false, any other non-null usage gives true.
                    String strUsage = repObj.domainObject.getAttributeValue(context, "PLMEntity.V_usage");
                    if(strUsage != null && !strUsage.equals("3DPart")) {
                        // The flag is written before the duplicate check, so a selected object
                        // found as a child of another selection gets its visible flag recomputed
                        // from its usage.
                        visibleById.put(repObj.pid,true);
                    } else {
                    	visibleById.put(repObj.pid,false);
                    }
                    
                    // A child reached from several selected objects is listed once, with the
                    // parentid of the first one met; a child that is itself selected gets no
                    // parentid.
                    if (!ids.contains(repObj.pid))
                    {
                        ids.add(repObj.pid);
                        parentById.put(repObj.pid, cntTemp);
                    }
                }
            }
        }   
        
        // return a failure report if there's any Once Instantiable obj that cannot be handled by newBranch
    	for(String busId:reusableObjects.keySet()) {
    		// The first false entry met in HashMap iteration order ends the method, so the report
    		// names one object even when several qualify.
    		boolean is3DPart = reusableObjects.get(busId);
    		if(!is3DPart) {
    			String type = "";
    			String name = "";
    			String revision = "";
    			String title = "";
    			BusinessObjectWithSelect busObjSelect = (BusinessObjectWithSelect)busMap.get(busId);
    			if(busObjSelect != null) {
    				type = (String) busObjSelect.getSelectData("type");
    				name = (String) busObjSelect.getSelectData("name");
    				revision = (String) busObjSelect.getSelectData("revision");
    				title = (String) busObjSelect.getSelectData("attribute[PLMEntity.V_Name]");
    				String errorObject = type+" "+name+" "+revision;
    				System.out.println(context.getCEStamp()+" prepareLifecycleOperation error notsupported3dpart on object: "+errorObject+" ("+title+"), id: "+busId);
    			}
            	// failure
                JsonObjectBuilder job = Json.createObjectBuilder();
                job.add("status", "failure");
                
                JsonArrayBuilder reportBDR = Json.createArrayBuilder();
                JsonObjectBuilder report2 = Json.createObjectBuilder();
                
                String msg = NLSHelper.getNLSStringS("lifecycle.command.notsupported3dpart",context);
                String command = NLSHelper.getNLSStringS("lifecycle.command.newBranch", context);
                
                // The localized template receives the localized command name as its single
                // argument, formatted with the context locale.
                report2.add("message", MessageUtil.substituteMessageArgs(context, msg, new Object[] {command}, MessageUtil.getLocale(context)));
                JsonObjectBuilder objInfo = Json.createObjectBuilder();
                objInfo.add("type", type);
                objInfo.add("name", name);
                objInfo.add("revision", revision);
                objInfo.add("objectId", busId);
                objInfo.add("title", title);
                JsonArrayBuilder objInfos = Json.createArrayBuilder();  
                objInfos.add(objInfo);
                report2.add("objects", objInfos);
                reportBDR.add(report2);
                // A failure reply carries no "results" key, only status and report.
                job.add("report", reportBDR);
                
                JsonObject jResult = job.build();
                _logger.info("{} prepareLifecycleOperationCompleteSel returning {}", context.getCEStamp(), jResult.toString());
                
        		return jResult;
    		}
    		
    	}
    	
    	// Logging
        int max_i = ids.size();
        // The trace-enabled test is part of the loop condition, so nothing is looped over when
        // trace is off.
        for(int i=no_check_index;_logger.isTraceEnabled() && i<max_i; i++) {
        	_logger.trace(lOGGERMARKER, "NewBranch getRepChildrenImpl has added {}",ids.get(i));
        }
        
        //
        // Generate results
        //
        JsonArrayBuilder jABData = Json.createArrayBuilder();
        JsonArrayBuilder jABReport = Json.createArrayBuilder();
        // success if we have at least once result
        String strStatus = "failure";
        for (Iterator iterator = ids.iterator(); iterator.hasNext();)
        {
            String id = (String) iterator.next();
            JsonObjectBuilder jOBIds = Json.createObjectBuilder();
            
            // Selected ids echo the original input item; added children get objectId when the id
            // starts with "cid:", else physicalid.
            if(roots.containsKey(id)) {
                JsonObject results = (JsonObject)roots.get(id);
                results.forEach(jOBIds::add);
            } else if(id.startsWith("cid:")){
            	jOBIds.add("objectId", id);
            } else {
            	jOBIds.add("physicalid", id);            		
            }
            
            // Add Visible of Objects
            boolean isVisible = false;
            if(visibleById.containsKey(id)) {
            	isVisible = visibleById.get(id);
            }
            
            // Every listed id has a visible flag: true for selected objects unless recomputed as a
            // child, and the usage-based value for children.
            jOBIds.add("visible", isVisible);
            
            // Add parent of added children
            if(parentById.containsKey(id)) {
            	 jOBIds.add("parentid", parentById.get(id));
            }
            jABData.add(jOBIds);
        }
        
        //
        // generate reply
        //
        JsonArray jAData = jABData.build();
        // With at least one id the status is success; an empty or missing "data" array gives
        // failure with empty results, and the report stays empty on this path.
        if(jAData.size() > 0) {
            strStatus = "success";
        }
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("status", strStatus);
        job.add("results",jAData);
        job.add("report",jABReport);
        
        _logger.exit(((Object) context.getCEStamp() + " prepareLifecycleOperationCompleteSel"));
        return job.build();
    }
    
    
    
    
    
    /**
     * Looks up the type of each selected object in the dictionary and copies its
     * EvolutionAvailability and NewMajorRevisionAvailability property values into the echoed item.
     * The reply also carries one flag computed from a schema expression,
     * NewRevisionFromOldRevisionAllowed, shared by all objects.
     */
    public JsonObject prepareNewBranchCheckAvailability (matrix.db.Context context, String targetOperation, JsonObject jobj) throws Exception
    {
        _logger.entry("{} prepareNewBranchCheckAvailability for {}",context.getCEStamp(),targetOperation);
        
        HashMap<String,JsonObject> roots = new HashMap<String,JsonObject>();
        StringList selectedIds = new StringList();
        if (jobj != null && jobj.containsKey("data"))
        {
            JsonArray jArray = jobj.getJsonArray("data");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                	JsonObject jItem = jArray.getJsonObject(i);
                    if (jItem != null)
                    {
                        String physicalId = "";
                        
                        if (jItem.containsKey("physicalid"))
                            physicalId = jItem.getString("physicalid");
                        
                        if (jItem.containsKey("objectId"))
                            physicalId = jItem.getString("objectId");
                        
                        roots.put(physicalId, jItem);
                        selectedIds.add(physicalId);
                    }
                }
            }
        }
        
        // compute expression_EnableNewRevisionAuthoringCommands
    	String newRevisionAuthoringCommands = PropertyUtil.getSchemaProperty(context,"expression_EnableNewRevisionAuthoringCommands");
    	boolean exprValue = LifecycleServices.getExpressionValue(context, newRevisionAuthoringCommands, true);

	
        StringList busSelect = new StringList();
        busSelect.add("type");
        
        // extract type data
        Map<String,BusinessObjectWithSelect> busMap = LifecycleServices.getSelectBusObjectData(context,selectedIds,busSelect,"physicalid");
        
        // load dictionary classes
        IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
        IPLMDictionaryPublicItf dico = factory.getDictionary();

        //
        // Generate results
        //
        _logger.trace(lOGGERMARKER, "{} prepareNewBranchCheckAvailability: generating results",context.getCEStamp());
        JsonArrayBuilder jABData = Json.createArrayBuilder();
        JsonArrayBuilder jABReport = Json.createArrayBuilder();
        // success if we have at least once result
        String strStatus = "failure";
        for (Iterator iterator = selectedIds.iterator(); iterator.hasNext();)
        {
            String id = (String) iterator.next();
            JsonObjectBuilder job = Json.createObjectBuilder();
            
            if(roots.containsKey(id)) {
                JsonObject results = (JsonObject)roots.get(id);
                results.forEach(job::add);
            } else if(id.startsWith("cid:")){
            	job.add("objectId", id);
            } else {
            	job.add("physicalid", id);
            }
            
            // get Type
            String busType = ((BusinessObjectWithSelect)busMap.get(id)).getSelectData("type");
            // A type unknown to the dictionary gives null, and the item is returned without either
            // availability key.
            IPLMDictionaryPublicClassItf classItf = dico.getClass(context,busType);
            if(classItf != null) {
                
            	// try getting EvolutionAvailability
            	String evolutionAvailability = null;
            	// The prefixed property name is tried first; the plain name is only read when the
            	// prefixed one has no value.
            	evolutionAvailability = classItf.getPropertyValue(context, "IPML.EvolutionAvailability", true);
            	if(evolutionAvailability == null) {
            		evolutionAvailability = classItf.getPropertyValue(context, "EvolutionAvailability", true);
            	}
            	if(evolutionAvailability != null) {
                	job.add("EvolutionAvailability", evolutionAvailability);
            	} else {
            		// The missing-property warning is only logged for the operation it concerns;
            		// here NewBranch checks evolution availability and Revise checks major
            		// revision.
            		if(targetOperation.equals("NewBranch")) {
            	    	_logger.warn(lOGGERMARKER, "NewBranch / obj "+id+" of type "+busType+" is not an EvolutionAvailability object");
            		}
            	}
            	
            	// try getting NewMajorRevisionAvailability
            	String newMajorRevisionAvailability = null;
            	newMajorRevisionAvailability = classItf.getPropertyValue(context, "IPML.NewMajorRevisionAvailability", true);
            	if(newMajorRevisionAvailability == null) {
            		newMajorRevisionAvailability = classItf.getPropertyValue(context, "NewMajorRevisionAvailability", true);
            	}
            	
	           	if(newMajorRevisionAvailability != null) {
	            	job.add("NewMajorRevisionAvailability", newMajorRevisionAvailability);
	           	} else {
	           		if(targetOperation.equals("Revise")) {
	           			_logger.warn(lOGGERMARKER, "obj "+id+" of type "+busType+" is not an NewMajorRevisionAvailability object");
	           		}
	           	}
            }
 
            // add object to list of success
            jABData.add(job);
        }
        
        //
        // generate reply
        //
        JsonArray jAData = jABData.build();
        if(jAData.size() > 0) {
            strStatus = "success";
        }
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("status", strStatus);
        job.add("results",jAData);
        job.add("NewRevisionFromOldRevisionAllowed",exprValue);
        job.add("report",jABReport);
        
        _logger.exit(((Object) context.getCEStamp() + " prepareNewBranchCheckAvailability"));
        return job.build();
    }
        
    
    
    
    /**
     * Reads the attributes listed in "attributes" for each selected object, adds fixed selects
     * needed for display, and optionally computes a small icon URL. Each result item gets every
     * read name/value pair plus a localized type name and a localized full state name.
     */
    public JsonObject prepareAttributesList(matrix.db.Context context, String strBaseURL, JsonObject jobj) throws Exception
    {
        _logger.entry("{} prepareAttributesList for NewBranch",context.getCEStamp());
        StringList attributeList = new StringList();
        if (jobj != null && jobj.containsKey("attributes"))
        {
            JsonArray jArray = jobj.getJsonArray("attributes");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                    // Every entry of the "attributes" array must be a JSON string; getString
                    // throws on any other value.
                    attributeList.add(jArray.getString(i));
                }
            }
        }
        
        HashMap<String,JsonObject> roots = new HashMap<String,JsonObject>();
        StringList selectedIds = new StringList();
        if (jobj != null && jobj.containsKey("data"))
        {
            JsonArray jArray = jobj.getJsonArray("data");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                	JsonObject jItem = jArray.getJsonObject(i);
                    if (jItem != null)
                    {
                        String physicalId = "";
                        
                        if (jItem.containsKey("physicalid"))
                            physicalId = jItem.getString("physicalid");
                        
                        if (jItem.containsKey("objectId"))
                            physicalId = jItem.getString("objectId");
                        
                        roots.put(physicalId,jItem);
                        selectedIds.add(physicalId);
                    }
                }
            }
        }       
        
        // Read the attributes
        StringList busSelect = attributeList;
        
        // thumbnail-specific logic
        final boolean strExpectImage = ((busSelect.contains("imageUrl")) && (strBaseURL != null) && (strBaseURL.length() > 0));
        if(strExpectImage) {
            // Remove imageURL that has to be computed separately
            busSelect.remove("imageUrl");
        }

        // additional logic for policy and type
        busSelect.add("policy");
        busSelect.add("type");
        busSelect.add("type.kindof[VPMReference]"); // is 3DPart (or derived)
        
        busSelect.add("name");
        busSelect.add("revision");
        busSelect.add("contenturl");
        busSelect.add("branch");
        busSelect.add("branch.policy");
        
        busSelect.add("attribute[PLMEntity.V_usage]");
        busSelect.add("attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]");
        
        // Read all attributes for each object
        Map<String,List<Pair<String,String>>> attributes = LifecycleAttributes.getAttributes(context,selectedIds,busSelect);
		// thumbnail-specific logic
        if(strExpectImage)  {
        	// Génération des URI d'images
        	Map<String,NBThumbnailInfo> iconsByPhysicalId = new HashMap<>();

        	// First pass builds one icon key per object: its physicalid, or contenturl + "/" +
        	// branch when both are non-empty. Example: contenturl "u" and branch "b" give the key
        	// "u/b".
        	attributes.values().forEach(infos -> {
        		
        		String physicalid = null;
        		String type = null;
        		String contentUrl = null;
        		String branch = null;

        		for(Pair<String,String> info:infos) {
        			if(info.first.equals("physicalid")) {
        				physicalid = info.second;
        			}
        			if(info.first.equals("type")) {
        				type = info.second;
        			}
        			if(info.first.equals("contenturl")) {
        				contentUrl = info.second;
        			}
        			if(info.first.equals("branch")) {
        				branch = info.second;
        			}
        		}
        		if(branch != null && !branch.isEmpty() && contentUrl != null && !contentUrl.isEmpty()) {
        			physicalid = contentUrl+"/"+branch;
        		}
        		
        		// Two objects with the same key share one entry, and the type of the later one is
        		// kept.
        		iconsByPhysicalId.put(physicalid, new NBThumbnailInfo(type));
        	});
        	// All icons are fetched in one call, keyed the same way as the map passed in.
        	Map<String,Icon> icons = ENOResourcesServices.getIcons(context,iconsByPhysicalId,ENONavUtils.ElementType.BUSINESSOBJECT,ENOResourcesServices.IconSizeBase.SMALL);        	
        	
        	// Second pass recomputes the same key for each object so it finds the icon fetched for
        	// it; an icon must exist for every key, since its URL is read without a null check.
        	attributes.values().forEach(infos -> {
        		
        		String physicalid = null;
        		String contentUrl = null;
        		String branch = null;

        		for(Pair<String,String> info:infos) {
        			if(info.first.equals("physicalid")) {
        				physicalid = info.second;
        			}
        			if(info.first.equals("contenturl")) {
        				contentUrl = info.second;
        			}
        			if(info.first.equals("branch")) {
        				branch = info.second;
        			}
        		}
        		
        		if(branch != null && !branch.isEmpty() && contentUrl != null && !contentUrl.isEmpty()) {
        			physicalid = contentUrl+"/"+branch;
        		}

        		Icon icon = icons.get(physicalid);
                String strURI = icon.getSmallUrl(strBaseURL);
                
                // The pair is added to the object's own list, so the merge loop below copies
                // imageUrl into the reply like any read attribute.
                infos.add(new Pair<String,String>("imageUrl", strURI));
        	});
        }
        
        _logger.trace(lOGGERMARKER, "{} prepareLifecycleOperation: merging results",context.getCEStamp());
        JsonArrayBuilder jABData = Json.createArrayBuilder();
        JsonArrayBuilder jABReport = Json.createArrayBuilder();
        // success if we have at least once result
        String strStatus = "failure";
        for (Iterator iterator = selectedIds.iterator(); iterator.hasNext();)
        {
            String id = (String) iterator.next();
            JsonObjectBuilder job = Json.createObjectBuilder();
            
            
            if(roots.containsKey(id)) {
                JsonObject results = (JsonObject)roots.get(id);
                results.forEach(job::add);
            } else if(id.startsWith("cid:")){
            	job.add("objectId", id);
            } else {
            	job.add("physicalid", id);
            }

            // process attributes list
        	
        	List<Pair<String, String>> attrs = attributes.get(id);
        	// An id with no entry in the attribute map gets only its echoed input and no display
        	// names.
        	if(attrs != null) {
        		String policy = "";
        		String policyOfBranch = "";
        		String type = "";
        		String current = "";
        		String currentOfBranch = "";
        		// current and branch.current are only filled when the client listed them, since
        		// neither is among the fixed selects.
        		for(Pair<String, String> attr:attrs) {

        			if(attr.first.equals("policy")) {
        				policy = attr.second;
        			}
        			if(attr.first.equals("branch.policy")) {
        				policyOfBranch = attr.second;
        			}
        			if(attr.first.equals("type")) {
        				type = attr.second;
        			}
        			if(attr.first.equals("current")) {
        				current = attr.second;
        			}
        			if(attr.first.equals("branch.current")) {
        				currentOfBranch = attr.second;
        			}
        			// Every pair is copied to the reply; a pair whose name matches an input key
        			// replaces that value, since JsonObjectBuilder.add keeps the last value added
        			// for a name.
        			job.add(attr.first, attr.second);
        		}
        		
        		// Branch policy and branch state take precedence when non-empty. Example: policy
        		// "P1" with branch.policy "P2" makes the state name below use "P2".
        		if(policyOfBranch != null && !policyOfBranch.isEmpty()) {
        			policy = policyOfBranch;
        		}
        		if(currentOfBranch != null && !currentOfBranch.isEmpty()) {
        			current = currentOfBranch;
        		}
        		
        		// Both lookups use the context locale, which each endpoint sets from the request
        		// before calling in.
        		String displayTypeNLS = EnoviaResourceBundle.getTypeI18NString(context, type, context.getLocale().toString());
        		String currentStateFullNameNLS = EnoviaResourceBundle.getStateI18NString(context, policy, current, context.getLocale().toString());

        		job.add("displayType", displayTypeNLS);
        		job.add("currentFullName", currentStateFullNameNLS);
        		
        	}      	
            

        	
            
            jABData.add(job);
            
        }
        
        //
        // generate reply
        //
        JsonArray jAData = jABData.build();
        if(jAData.size() > 0) {
            strStatus = "success";
        }
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("status", strStatus);
        job.add("results",jAData);
        job.add("report",jABReport);
        
        _logger.exit(((Object) context.getCEStamp() + " prepareLifecycleOperation"));
        return job.build();
    }
    
    
    
    
    
    
    
    
    /**
     * Reads the type of each selected object, registers one mask description per distinct type for
     * the given operation, then asks the attributes service which attributes to display. Its
     * results are paired by position with the selected ids and turned into an "attributes_mask"
     * array and an optional "computedLabel" per object.
     */
    public JsonObject prepareNewBranchMaskAttributes(matrix.db.Context context, String targetOperation, JsonObject jobj) throws Exception
    {
        _logger.entry("{} prepareNewBranchMaskAttributes for {}",context.getCEStamp(),targetOperation);

        HashMap<String,JsonObject> roots = new HashMap<String,JsonObject>();
        StringList selectedIds = new StringList();
        if (jobj != null && jobj.containsKey("data"))
        {
            JsonArray jArray = jobj.getJsonArray("data");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                	JsonObject jItem = jArray.getJsonObject(i);
                    if (jItem != null)
                    {
                        String physicalId = "";
                        
                        if (jItem.containsKey("physicalid"))
                            physicalId = jItem.getString("physicalid");
                        
                        if (jItem.containsKey("objectId"))
                            physicalId = jItem.getString("objectId");
                        
                        roots.put(physicalId,jItem);
                        selectedIds.add(physicalId);
                    }
                }
            }
        }

        // A plain List copy of the ids, the form the attributes service takes.
        List<String> listIdsForLabels = new ArrayList<String>();
        for (int i=0; i<selectedIds.size(); i++) {
        	listIdsForLabels.add(selectedIds.get(i));
        }
        
    	System.out.println("preparing mask selectedIds: "+selectedIds.size());
        
        StringList busSelect = new StringList();
        busSelect.add("type");
        
        // extract type data for each selected object
        Map<String,List<Pair<String,String>>> busInfoMap = LifecycleAttributes.getAttributes(context,selectedIds,busSelect);
        // extract mask data for each selected object
        Map<String,Hashtable<String,JsonObject> > masks = new Hashtable<String,Hashtable<String,JsonObject> >();
        
        // extract mask computed label data for each selected object
        Map<String,JsonObject> computedLabels = new Hashtable<String,JsonObject>();
        
        
    	_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: preparing mask options"
    			,context.getCEStamp());
        
        // prepare mask options for each unique type
        ENOMaskDefinition maskDefinition = new ENOMaskDefinition(context);
        Set<String> types = new HashSet<String>();
        // Each distinct type gets exactly one addDescription call. Example: objects of types A, A
        // and B give two calls, one for A and one for B.
        for (List<Pair<String, String>> cntTemp: busInfoMap.values())
        {
    		if(cntTemp != null) {
    			for(Iterator<Pair<String, String>> it = cntTemp.iterator();it.hasNext();) {
    				Pair<String,String> kv = it.next();
    				if(kv.first.equals("type")) {
    					String t = kv.second;
    					boolean bProcessed = types.contains(t);
    					if(!bProcessed) {
    				    	_logger.trace(lOGGERMARKER, "{} preparing mask options for {}"
    				    			,context.getCEStamp()
    				    			,t);
    				    	// fill options
    				        ENOMaskOptions maskOptions = new ENOMaskOptions(false);

						maskDefinition.addDescription(context, t, targetOperation, null, maskOptions);
						types.add(t);
    		        	System.out.println("preparing mask ENOMaskDefinition addDescription for type: "+t);
    				    	_logger.trace(lOGGERMARKER, "{} done for mask options      {}"
    				    			,context.getCEStamp()
    				    			,t);
    		        	// After the first unseen type of an object is registered, the rest of that
    		        	// object's pairs are skipped.
    		        	break;
    					}
    				}
    			}
    		}
        }
        
    	_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: getAttributesToDisplay"
    			,context.getCEStamp());
    	
        // Read all attributes for each object
        ArrayList<String> olistItemIds = new ArrayList<String>();
        ArrayList<String> olistRootIds = new ArrayList<String>();
        ReadAttributesOptions optAttr =  new ReadAttributesOptions();
	        // The form id is the operation name, and custom attributes are left out of the result.
	        optAttr.setFormId(targetOperation);
	        optAttr.setOmitCustomAttributes(true);
		// read key-value-pair from each object
        JsonObjectMaker jOB = ENOAttributesGenerator.getAttributesToDisplay(context,
    			olistItemIds,
    			olistRootIds,
    			listIdsForLabels,
    			optAttr,
    			false);
        
    	// The service result is parsed back from its text form so it can be read with the JSON
    	// API.
    	JsonReader jReader = Json.createReader(new StringReader(jOB.toString()));
        JsonObject jResult = jReader.readObject();
        jReader.close();
        JsonArray jArrayItems = jResult.getJsonArray("results");
        // Results are paired with selected ids by position and the loop stops at the shorter list.
        // Example: three ids and two results leave the third id without a mask or label.
        for (int i=0;i<jArrayItems.size() && i<selectedIds.size();i++) {
        	JsonObject elem = jArrayItems.getJsonObject(i);
			String pid = selectedIds.get(i);
			
			// Console output is limited to the first five objects, while the logger receives every
			// object.
			if(i<5) {
				System.out.println("preparing mask getAttributesToDisplay pid: "+pid);
				System.out.println("preparing mask jsonObject:\n"+elem.toString());
			}
        	_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: getAttributesToDisplay result {} : {}"
        			,context.getCEStamp(),(Integer)i,elem.toString());
        	
			// manage computed labels
        	if(elem.containsKey("computed")) {
        		JsonObject jOB_Computed = elem.getJsonObject("computed");
                if (jOB_Computed.containsKey("label"))
                {
            		// store label
            		computedLabels.put(pid, jOB_Computed.getJsonObject("label"));
    				if(i<5) {
    					System.out.println("preparing mask computed label: "+jOB_Computed.getJsonObject("label"));
    				}
    				_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: getAttributesToDisplay computed label:{}"
            			,context.getCEStamp(),jOB_Computed.getJsonObject("label"));
                }
        	}
        	
        	// manage data + basicData: the main list of attributes
        	Hashtable<String,JsonObject>  d = new Hashtable<String,JsonObject>();
        	// The mask map is keyed by selectable, so a later entry with the same selectable
        	// replaces an earlier one; basicData is read after data and wins.
        	masks.put(pid, d);
        	
        	// manage regular attributes
        	JsonArray jArrayData = elem.getJsonArray("data");
        	for(int ii=0;ii<jArrayData.size();ii++) {
        		JsonObject jOB_ElemData = jArrayData.getJsonObject(ii);
        		// A data entry is kept only when deploymentExtension is absent or false and
        		// extension is absent or empty. Example: an entry with extension "X" is dropped.
        		if(!jOB_ElemData.containsKey("deploymentExtension") || jOB_ElemData.getBoolean("deploymentExtension") == false) {
        			if(!jOB_ElemData.containsKey("extension") || jOB_ElemData.getString("extension").length() <= 0) {
        				String strSelectable = jOB_ElemData.getString("selectable");    
        				
        				d.put(strSelectable, jOB_ElemData);
        				if(i<5) {
        					System.out.println("preparing mask data section: "+strSelectable+"=>"+jOB_ElemData.toString());
        				}
                    	_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: getAttributesToDisplay data section {} => {}"
                    			,context.getCEStamp(),strSelectable,jOB_ElemData.toString());
        			}
        		}
        	}
        	
        	// manage basic attributes
        	JsonArray jArrayBasicData = elem.getJsonArray("basicData");
        	for(int ii=0;ii<jArrayBasicData.size();ii++) {
        		JsonObject jOB_BasicElemData = jArrayBasicData.getJsonObject(ii);
        		String strSelectable = jOB_BasicElemData.getString("selectable");
        		
        		d.put(strSelectable, jOB_BasicElemData);
				if(i<5) {
					System.out.println("preparing mask data section: "+strSelectable+"=>"+jOB_BasicElemData.toString());
				}
            	_logger.info(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: getAttributesToDisplay data section {} => {}"
            			,context.getCEStamp(),strSelectable,jOB_BasicElemData.toString());
        	}
        	
        }
        
        
        
        
        
        _logger.trace(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: merging results"
        		,context.getCEStamp());
        
        JsonArrayBuilder jABData = Json.createArrayBuilder();
        JsonArrayBuilder jABReport = Json.createArrayBuilder();
        // success if we have at least once result
        String strStatus = "failure";
        for (Iterator iterator = selectedIds.iterator(); iterator.hasNext();)
        {
            String id = (String) iterator.next();
            JsonObjectBuilder job = Json.createObjectBuilder();
            
            
            if(roots.containsKey(id)) {
                JsonObject results = (JsonObject)roots.get(id);
                results.forEach(job::add);
            } else if(id.startsWith("cid:")){
            	job.add("objectId", id);
            } else {
            	job.add("physicalid", id);
            }

            // prepare mask data
            if(masks.containsKey(id)) {
            	Map<String,JsonObject> attributeMasks = masks.get(id);
            	JsonArrayBuilder jColAB = Json.createArrayBuilder();
            	boolean found = false;
            	// Hashtable key order is not defined, so the mask entries need not follow the
            	// order of the service result; the key is only added when the mask holds at least
            	// one entry.
            	for(String field:attributeMasks.keySet()) {
            		found = true;
            		jColAB.add(attributeMasks.get(field));
            	}
            	if(found) {
            		job.add("attributes_mask", jColAB);
            	}
            }
            // prepare computed data
            if(computedLabels.containsKey(id)) {
            	JsonValue jValue = computedLabels.get(id);
            	// The stored label object is copied as it is into the reply.
            	job.add("computedLabel",jValue);
            }
            
            jABData.add(job);
            
        }
        
        //
        // generate reply
        //
        JsonArray jAData = jABData.build();
        if(jAData.size() > 0) {
            strStatus = "success";
        }
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("status", strStatus);
        job.add("results",jAData);
        job.add("report",jABReport);
        
        _logger.exit(((Object) context.getCEStamp() + " prepareNewBranchMaskAttributes"));
        
    	System.out.println("preparing mask done");
        
        return job.build();
    }    

    /**
     * Default entry point: the transaction is committed when the operation succeeds.
     */
    public JsonObject newBranchOperation(matrix.db.Context context,JsonObject jobj) throws Exception
    {
    	return newBranchOperation(context,jobj,true);
    }
    
    /**
     * Runs the new branch for every item of "data". It first runs the reusable-object business
     * logic when checkReusable allows it, then calls the basic or advanced command, keeps only
     * results derived from requested objects, and commits or aborts. The reply is used to send
     * events. With bShouldCommitTransaction false, a successful run leaves its transaction open
     * for the caller.
     */
    public JsonObject newBranchOperation(matrix.db.Context context,JsonObject jobj,boolean bShouldCommitTransaction) throws Exception
    {
        _logger.entry("newBranchOperation");
        
    	// The reusable check runs unless checkReusable is given as false; jobj must not be null,
    	// since its keys are read here.
    	boolean bPerformDUCheck = true;
    	boolean bCheckRootPresence = true;
    	if(jobj.containsKey("checkReusable")) {
    		bPerformDUCheck = jobj.getBoolean("checkReusable");
    	}
        
        HashMap<String,JsonObject> roots = new HashMap<String,JsonObject>();
        StringList selectedIds = new StringList();
        // to run Object Scope BLs
        Map<String,String> rootsIds = new HashMap<String,String>(); // first: childId, second: rootId (reusable or not)
        Map<String,String> parentsById = new HashMap<String,String>();
        if (jobj != null && jobj.containsKey("data"))
        {
            JsonArray jArray = jobj.getJsonArray("data");
            if (jArray != null)
            {
                for (int i=0; i<jArray.size(); i++)
                {
                	JsonObject jItem = jArray.getJsonObject(i);
                    if (jItem != null)
                    {
                        // Each item must carry a string physicalid; getString throws otherwise and
                        // the whole call fails.
                        String physicalId = jItem.getString("physicalid");
                        String rootId = null;
                        String parentId = null;
                        
                        if (jItem.containsKey("rootid"))
                        	rootId = jItem.getString("rootid");
                        
                        if (jItem.containsKey("parentid"))
                        	parentId = jItem.getString("parentid");
                        
                        roots.put(physicalId, jItem);
                        selectedIds.add(physicalId);
                        
                        // A single item without rootid turns off bCheckRootPresence, so the roots
                        // of all items are then computed by the business logic rather than taken
                        // from the parentid values sent in.
                        if(rootId != null) {
                        	rootsIds.put(physicalId, rootId);
                        } else {
                        	// mark as bad
                        	rootsIds.put(physicalId, null);
                        	bCheckRootPresence = false;
                        }
                        
                        if(parentId != null) {
                        	parentsById.put(physicalId, parentId);
                        }
                    }
                }
            }
        }

        Set<String> newObjSharedIds = new HashSet<String>();
        boolean bHasNewObjShared = false;
        if(bPerformDUCheck) {
	        // run all Businss Logic to know if at least one object is shared
	        BusinessLogicForResuableObjects bl = new BusinessLogicForResuableObjects(context);
	        
	        String[] strRootIds = selectedIds.toArray(new String[selectedIds.size()]);
	        Set<String> openedRootPhysicalIds = new HashSet<>();
	        // Collects into openedRootPhysicalIds the ids that have openings; the rest of the
	        // check only runs when this set is non-empty.
	        bl.hasOpeningForReusableObjects(context, strRootIds, openedRootPhysicalIds);
	        if(!openedRootPhysicalIds.isEmpty()) {
		        Map<String,StringList> mapChildRootByParentId = new HashMap<String,StringList>();
		        if(!bCheckRootPresence) {
		        	_logger.info(lOGGERMARKER, "computing roots before execution of PLMAuthoringDefaultPropagationScope BLs");
			        bl.computeRootsForReusableObjects(context, strRootIds, rootsIds, mapChildRootByParentId);
		        } else {
		        	// Groups the sent children under their parentid. Example: c1 and c2 both with
		        	// parentid p give {p: [c1, c2]}.
		        	for(String childPID:parentsById.keySet()) {
		        		String rootPID = parentsById.get(childPID);
		        		if(!mapChildRootByParentId.containsKey(rootPID)) {
		        			mapChildRootByParentId.put(rootPID, new StringList());
		        		}
		        		mapChildRootByParentId.get(rootPID).add(childPID);
		        	}
		        }
		        
		        _logger.info(lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)"
		        		,selectedIds.size());
		        Map<String,Boolean> rootsStatusById = new HashMap<String,Boolean>();
		        // Runs the business logic for the NewEvolution operation; every id returned with
		        // false is treated as shared.
		        bl.runOpeningsForReusableObjects(context, rootsIds, "NewEvolution", rootsStatusById);
		        
		        for(Map.Entry<String, Boolean> e:rootsStatusById.entrySet()) {
		        	boolean bAllowed = e.getValue();
		        	if(!bAllowed) {
		        		newObjSharedIds.add(e.getKey());
		        	}
		        }
		        
		        // The returned set replaces the collected one, widened using the
		        // parent-to-children map built above.
		        newObjSharedIds = BusinessLogicForResuableObjects.completeSubTreeWithReusableObjects(context, newObjSharedIds, mapChildRootByParentId);
	        }
	        
	        // check if some objects cannot be opened
	        if(newObjSharedIds.size() > 0) {
	        	bHasNewObjShared = true;
	        }
	        _logger.info(lOGGERMARKER, "execution of PLMAuthoringDefaultPropagationScope BLs returned {} shared objects"
	        		,newObjSharedIds.size());
        }
        
        

        
        
        
        JsonObjectBuilder job = Json.createObjectBuilder();
        JsonArrayBuilder jABData = Json.createArrayBuilder();
        // Collects the command's failure reports and, on success, the shared-content warning.
        JsonArrayBuilder JABReport = Json.createArrayBuilder();
        String strStatus = "failure";
        // Starts as success so a request without a folder id does not block the results.
        String attachToFolderStatus = "success";
        
        if(jobj != null)
        {
	        LifecycleServices_NewBranch_NLR lfsCommand = new LifecycleServices_NewBranch_NLR();
	        List<JsonObject> targetObjects = new ArrayList<JsonObject>();
	        
	        JsonArray jArray = jobj.getJsonArray("data");
	        for (int i=0; i<jArray.size(); i++)
	        {
	        	JsonObject jItem = jArray.getJsonObject(i);
	        	if(jItem.containsKey("physicalid")) {
	        		targetObjects.add(jItem);
	        	}
	        }
	        JsonObject result;
	        String intent = "";
	        boolean bUsingAdvancedMode = false;
	        // intent and prefix are only forwarded to the basic command; a present, non-null
	        // usingAdvanced selects the advanced command whatever its value, so false also selects
	        // it.
	        if(jobj.containsKey("intent") && !jobj.isNull("intent")) {
	        	intent = jobj.getString("intent");
	        }
	        if(jobj.containsKey("usingAdvanced") && !jobj.isNull("usingAdvanced")) {
	        	bUsingAdvancedMode = true;
	        }
	        // prefix logic
	        String prefix = null;
	        if(jobj.containsKey("prefix") && !jobj.isNull("prefix")) {
	        	prefix = jobj.getString("prefix");
	        }
	        // folder logic
	        String folderId = null;
	        // extract folder id from input
	        if(jobj.containsKey("folderid")) {
	        	folderId = jobj.getString("folderid");
	        }
	        // context object based logic
	        boolean bExecutionOfInitBL = false;
	        // Forwarded to both commands; when absent it is false.
	        if(jobj.containsKey("initBL_already_called")) {
	        	bExecutionOfInitBL = jobj.getBoolean("initBL_already_called");
	        }
	       
	        if(bUsingAdvancedMode) {
	        	// The shared ids computed above are passed to either command.
	        	result = lfsCommand.executeAdvancedNewBranch(context, targetObjects,bExecutionOfInitBL, newObjSharedIds);
	        } else {
	        	result = lfsCommand.executeBasicNewBranch(context, intent, prefix, targetObjects,bExecutionOfInitBL, newObjSharedIds);
	        }
	        
	        // A null result or one without status leaves the status at failure with an empty
	        // report, and the transaction is aborted below.
	        if(result != null && result.containsKey("status"))
	        {
	            if (result.getString("status").equals("failure"))
	            {
	                // failure
	                strStatus = "failure";
	                if (result.containsKey("report"))
	                {
	                    JsonArray reportData = result.getJsonArray("report");
	                    if (reportData != null)
	                    {
	                        // Only the non-null entries of the command's report are copied.
	                        for (int i=0; i<reportData.size(); i++)
	                        {
	                            JsonObject jOTemp = reportData.getJsonObject(i);
	                            if (jOTemp != null) {
	                            	JABReport.add(jOTemp);
	                            }
	                        }
	                    }
	                }
	            } else {
	                // success
	
	                // logic to attach objects to file folder
	                if(folderId != null && folderId.length() > 0 && result.containsKey("results")) {
	                    JsonArray resultData = result.getJsonArray("results");
	                    
	                	AttachToFolder attachToFolder = new AttachToFolder(context);
	                	try {
	                		attachToFolder.Attach(com.lanvebex.lifecycle.services.attachToFolder.Util.createAttachListFromJsonArray(folderId,resultData));
	                	}catch(AttachToFolderException e) {
	                		attachToFolderStatus = "failure";
	                	}
	                }
	                
	                // handle "against same array" logic
	                List<String> mainRequestObjects = new ArrayList<>();
	                JsonArray jAStart = jobj.getJsonArray("data");
	                // The requested physicalids define which command results may be returned.
	                for (int i=0; i<jAStart.size(); i++)
	                {
	                	JsonObject jItem = jAStart.getJsonObject(i);
	                	if (jItem.containsKey("physicalid")) {
	                    	mainRequestObjects.add(jItem.getString("physicalid"));
	                	}
	                }
	                List<String> validatedObjects = new ArrayList<>();
	                if (result.containsKey("results") && attachToFolderStatus.equalsIgnoreCase("success"))
	                {
	                    // success if we have at least once result
	                    JsonArray jACont = result.getJsonArray("results");
	                    if (jACont != null)
	                    {
	                        for (int i=0; i<jACont.size(); i++)
	                        {
	                            JsonObject jOTemp = jACont.getJsonObject(i);
	                            if (jOTemp != null)
	                            {
	                            	boolean bIsValid = false;
	                            	// keep only results derived from a requested object
	                            	if(jOTemp.containsKey("derivedfromphysicalid")) {
	                            		String derivedFrom = jOTemp.getString("derivedfromphysicalid");
	                            		if(mainRequestObjects.contains(derivedFrom)) {
	                            			if(!validatedObjects.contains(derivedFrom)) {
		                            			bIsValid = true;
	                            			}
	                            		}
	                            	}
	
	                            	
	                            	if(bIsValid) {
		                                jABData.add(jOTemp);
		                                // One kept result is enough for the whole call to count as
		                                // success.
		                                strStatus = "success";
	                            	}
	                            }
	                        }
	                    }
	
	                }
	            }
	        }
        }
        
        
        // A failure is always aborted, whatever bShouldCommitTransaction says; a success is
        // committed only when that flag is true.
        if(strStatus.equalsIgnoreCase("failure")) {
            // abort failure
            if(context.isTransactionActive()) {
                context.abort();
            }
        } else {
	        // manage transaction
	        if(bShouldCommitTransaction) {
		        // commit success
		        if(context.isTransactionActive()) {
		            context.commit();
		        }
	        }
        }
        
        
        // send warning in case of DU detection
        boolean bSendWarningForSharedObjects = (strStatus.equalsIgnoreCase("success") && bHasNewObjShared);
        
        // The warning is only added after a successful run; it goes in the report next to the
        // results.
        if(bSendWarningForSharedObjects) {
        	String msg = NLSHelper.getNLSStringS ("lifecycle.command.some_content_is_shared",context);
        	JABReport.add(Json.createObjectBuilder().add("warning",msg));
        }
        
        // generate reply
        job.add ("status", strStatus);
        job.add ("results", jABData);
        job.add ("report", JABReport);

        // Send Events.
        JsonObject jResult = job.build();
        // Events are sent after the commit, from the reply built here.
        sendEvents(context, jResult);
        
        _logger.exit("newBranchOperation");
        return jResult;

    }



    
    
    /**
     * Expands one level from the parent through PLMCoreRepInstance relationships to
     * PLMCoreRepReference children. It keeps each child whose V_isOnceInstantiable is exactly
     * "TRUE" and whose physicalid differs from the parent's, appending one entry to each list in
     * step. Any exception is printed and swallowed, so callers get the entries added before it.
     */
    public static void getRepChildrenImpl(matrix.db.Context iCtx,DomainObject iParentObj,ArrayList<AggregatedRepChild> iChildrenInfo,ArrayList<Boolean> onceInstantiables)
    {
		String relPattern="PLMCoreRepInstance";
		String objPattern="PLMCoreRepReference";
		StringList objSelects = new StringList();
		StringList relSelects = new StringList();
		
		relSelects.add("physicalid"); // relPid
		relSelects.add("type.kindof[VPMRepInstance]");

		
		// Only direct children are returned; nothing deeper is expanded.
		short recursionLevel =1;
		// Only the to side is expanded; the from flag is false, so parents of the object are not
		// returned.
		boolean getTo=true; // get child
		
		try 
		{
			ExpansionWithSelect relBOSelects = iParentObj.expandSelect(iCtx,relPattern,objPattern,objSelects, relSelects, false, getTo, recursionLevel);
			
			// The parent's id is read once and compared without regard to case against each
			// child's physicalid, to skip relationships that loop back to the parent.
			String parentPhysicalId = iParentObj.getObjectId(iCtx); // parent physical ID;
			
			for(Iterator itrRelStores = relBOSelects.getRelationships().iterator(); itrRelStores.hasNext();)
			{

				RelationshipWithSelect relWithSelect = (RelationshipWithSelect) itrRelStores.next();
				BusinessObject childObj = relWithSelect.getTo();
				String childObjPID = childObj.getObjectId(iCtx);
				
				// filter out self relationships 
				DomainObject domainObj = new DomainObject(childObjPID);
				String childObjectPID = domainObj.getInfo(iCtx,"physicalid"); // PID of child Object
				
				if(childObjectPID.equalsIgnoreCase(parentPhysicalId))
					continue;

				// Children whose attribute is anything other than "TRUE" are skipped.
				String dsOriginOnceInstantiable = domainObj.getAttributeValue(iCtx, "PLMCoreRepReference.V_isOnceInstantiable");
				
				if(!dsOriginOnceInstantiable.equals("TRUE")) {
					continue;
				}
				
				AggregatedRepChild aRepChild = new AggregatedRepChild();
				aRepChild.domainObject = domainObj;
				aRepChild.pid = childObjectPID;
				aRepChild.type = domainObj.getTypeName(); 
				aRepChild.relPid = (relWithSelect.getSelectData("physicalid"));
				aRepChild.relType = relWithSelect.getRelationshipType().getName();
				
				String strTemp = (String)relWithSelect.getSelectData("type.kindof[VPMRepInstance]");
				// This relationship flag is the boolean callers receive in onceInstantiables for
				// the child at the same index.
				boolean isInstance = "TRUE".equals(strTemp) ? true:false;
				// Add the child rep and whether its relationship is a VPMRepInstance
				iChildrenInfo.add(aRepChild);
				onceInstantiables.add(isInstance);
				
			}//end of looping for relPhyObjects
		} catch (Exception eee) {
			// The loop stops at the first failure; entries already added stay in both lists and
			// the caller is not told.
			eee.printStackTrace();
		}

    }
    
    
    
    
    
    
    
    
    /**
     * Sends one "versioned" event with the value "branch" for each result whose physicalid is a
     * CID, as tested by LifecycleServices.isCID. Failures are logged and printed, never passed to
     * the caller.
     */
    private void sendEvents(matrix.db.Context ctx, JsonObject outputJsonObject) throws MatrixException {
    	try {
    		// Declared outside the loop, so an item with no physicalid reuses the previous item's
    		// id.
    		String physicalid = ""; 
    		if(!outputJsonObject.isEmpty()) {
    			if (outputJsonObject.containsKey("results")) {
    				JsonArray jArray = outputJsonObject.getJsonArray("results");
    				for (int i=0; i<jArray.size(); i++)
    	            {
    	            	JsonObject jItem = jArray.getJsonObject(i);
    	            	if(jItem.containsKey("physicalid")) {
    	            		physicalid = jItem.getString("physicalid");
    	            	}
    	            	
    	            	if(LifecycleServices.isCID(physicalid)) {
    						// The payload is the typed string value "branch", rebuilt for each
    						// event.
    						JsonObject objectMap = JSON_BUILDER_FACTORY.createObjectBuilder().add("@type", "xs:String").add("Value", "branch").build();
    				        
    				        BusinessObject subjectBO = new BusinessObject(physicalid);
    				        String eventType = "statusChanged";
    				        
    				        String predicate = "method";
    				        _logger.debug("eventType = {}", eventType);
    				        _logger.debug("subjectBO ID = {}", physicalid);
    				        _logger.debug("objectMap = {}", objectMap);
    				        _logger.debug("predicate = {}", predicate);
    				        long startTime = 0;
    				        try 
    				        {
    				        	startTime = System.currentTimeMillis();
    				        	// The object's type name is read from the database for each event,
    				        	// inside the inner try.
    				        	MessageConnector.sendEventMessage(ctx, "versioned", physicalid, subjectBO.getTypeName(ctx), objectMap, predicate);
    				        	_logger.info("########EVENT PCS: Message Connector send time (ms): "+(System.currentTimeMillis()-startTime));
    				        }
    				        catch (Exception ex) 
    				        {
    				        	// A failed send is logged and the loop goes on with the next
    				        	// result.
    				        	_logger.info("MessageConnector.sendEventMessage Failed");
    				        	ex.printStackTrace();
    				        }
    	            	}	            	
    	            }
    			}
    		}
    	}catch(Exception e){
    		// Any other failure, such as a malformed "results" array, ends the sending and is only
    		// logged.
    		_logger.catching(e);
    		e.printStackTrace();
    	}
    }
}
