/*
 * Exposes POST endpoints under /duplicate that duplicate object structures and answer related
 * questions: duplicate options, duplicate info, capabilities, related objects, reusable-object
 * checks and clone initialization. Each endpoint gets an authenticated database context through
 * getContext and closes it with try-with-resources. Most failures come back as a JSON body built
 * from the caught exception. The structure endpoint runs the duplicate inside a Transaction,
 * commits only when the result reports success, and then queues a background notification marked
 * Success or Failure. One DuplicateService instance is shared by the methods of a resource
 * instance, and a SvcContainer can be injected through create.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;
import com.lanvebex.lifecycle.implementations.duplicate.DuplicateService;
import com.lanvebex.lifecycle.implementations.duplicate.ExceptionOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.NullOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.OperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf;
import com.lanvebex.lifecycle.services.BusinessLogicExposedServices;
import com.lanvebex.lifecycle.services.BusinessLogicForResuableObjects;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.DupInfo;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.GetDupInfo;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.lifecycle.services.RelatedObjectsService;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.lifecycle.utils.Transaction;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.dupInfoInput;
import com.lanvebex.rest.service.lifecycle.payload.getCaps;
import com.lanvebex.rest.service.lifecycle.payload.relatedObjects;
import com.lanvebex.rest.service.response.RelatedObjectsResponse;
import com.matrixone.json.JSONObject;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/duplicate")
public class DuplicateResource extends RestService {
	/**
	 * Tags the info-level logs written by the reusable-object and initialization business-logic
	 * methods so they can be filtered apart from the class logger's other output.
	 */
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker((String)"ENOLifecycleWebServices");
    private final XLogger _logger;
    /**
     * Created once per resource instance in the constructor; setLimit in the four-argument
     * executeDuplicate changes this shared instance, so the limit stays in force for later
     * duplicates run through the same resource.
     */
    private DuplicateService _duplicateService;
	/**
	 * Stays null unless the resource is built through create; when set, GetRelatedObjects uses it
	 * instead of the per-request context.
	 */
	private SvcContainer svcContainer=null;
   
    public DuplicateResource() {
        _logger = XLoggerFactory.getXLogger((String)this.getClass().getName());
        _duplicateService = new DuplicateService("Web");
    }
 
    @POST
    @Path(value="/structure")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response duplicateStructure(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
        this._logger.entry(new Object[]{input});
        // Only a placeholder so the variable is definitely assigned; every path that reaches the
        // serialization below has replaced it with the result of executeDuplicate2, because every
        // earlier failure returns from a catch block.
        IOperationResult operationResult = new NullOperationResult();
        try (matrix.db.Context context = this.getContext(request)) {
            DurationChecker dc = null;
            // Becomes true only after a successful commit; the finally block reads it to choose
            // the Success or Failure notification status.
            boolean spawnBackGroundNotification = false;
            try (Transaction t = new Transaction(context, false, true)) {
                // The checker is created first inside the try, so if the Transaction constructor
                // throws, dc stays null and the finally block sends no notification at all.
                dc = new DurationChecker();
                PCSLogger pcsLogger = new PCSLogger("Duplicate");
                operationResult = this.executeDuplicate2(t.getContext(), input);
                pcsLogger.Stop();
                // Commit is requested only for a success state; failure and partial results are
                // returned without calling Commit.
                if (operationResult.getState() == OperationState.success) {
                    if (t.Commit()) {
                        spawnBackGroundNotification = true;
                    } else {
                        this._logger.error("Duplicate reported success but transaction could NOT be committed!");
                        operationResult.setState(OperationState.failure);
                    }
                }
            } catch (Exception e) {
                this._logger.catching((Throwable)e);
                // Failures inside the transaction are answered with HTTP 200 and a JSON error
                // built with the still-open context and an NLS service; the finally block still
                // runs before this return, so a Failure notification is sent whenever dc was
                // created.
                Response response2 = Response.ok((Object)new ExceptionOperationResult(context, e, new DefaultNLSService(context)).toJson(), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
                return response2;
            } finally {
                if (dc != null) {
                    NotificationServices.sendBackgroundNotificationIf((matrix.db.Context)context, (HttpServletRequest)request, (String)input, (DurationChecker)dc, (NotificationServices.BackgroundNotificationCommand)NotificationServices.BackgroundNotificationCommand.Duplicate, (NotificationServices.BackgroundNotificationStatus)(spawnBackGroundNotification ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure));
                }
            }
        } catch (Exception e) {
            // Reached when getting or closing the context fails; the context is not available
            // here, so the error result is built from the exception alone.
            this._logger.catching((Throwable)e);
            return Response.ok((Object)new ExceptionOperationResult(e).toJson(), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Throwable e) {
            // Also catches Errors, so even those are answered with a JSON body and HTTP 200
            // instead of propagating to the container.
            this._logger.catching(e);
            return Response.ok((Object)new ExceptionOperationResult(e).toJson(), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        }
        try {
            String result = operationResult.toJson();
            // Small results are logged in full; from 10 entries up only the state and count are
            // logged, e.g. 25 results logs the state followed by "Num:25".
            if (operationResult.getResult().size() < 10) {
                this._logger.exit((Object)result);
            } else {
                this._logger.exit((Object)String.format("Duplicate complete\nResult:%s\nNum:%d", new Object[]{operationResult.getState().toString(), operationResult.getResult().size()}));
            }
            return Response.ok((Object)result, (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            // If serializing the result throws, a fresh failure result carrying the exception
            // message is returned instead, still with HTTP 200.
            OperationResult or = new OperationResult(null);
            or.setPartialFailureMessage(e.getMessage());
            or.setState(OperationState.failure);
            return Response.ok((Object)or.toJson(), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        }
    }
 
    @POST
    @Path(value="/options")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response GetOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
        this._logger.entry(new Object[]{input});
        JSONObject result = null;
        try (matrix.db.Context context = this.getContext(request)){
            result = this._duplicateService.getOptions(context, input);
        }
        catch (Exception e) {
            this._logger.catching((Throwable)e);
            return LifecycleServices.getResponseFromException((Exception)e);
        }
        this._logger.exit((Object)result);
        return Response.ok((Object)result.toString(), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path(value="/info")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response GetInfo(@Context HttpServletRequest request, @Context HttpServletResponse response, String input) {
        this._logger.entry(new Object[] { input });
        String result = "";
        try (matrix.db.Context context = this.getContext(request)) {
        	// The request body is mapped onto dupInfoInput, and a new SvcContainer is built from
        	// this request's context on each call; the svcContainer field is not used here.
        	dupInfoInput dii = JSONPathParser.parse(input, dupInfoInput.class);
        	GetDupInfo getDupInfo = new GetDupInfo(SvcContainer.create(context));
        	List<DupInfo> types = getDupInfo.getInfo(dii); 

        	result = createJSON(types);
       	
        } catch (Exception e) {
            this._logger.catching(e);
            return LifecycleServices.getResponseFromException((Exception)e);
        }
        
        this._logger.exit((Object) result);
        return Response.ok((Object) result, (MediaType) MediaType.APPLICATION_JSON_TYPE).build();
    }
 
    @POST
    @Path(value="/reusable_objects")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response computeReusableObjects(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
        this._logger.entry(new Object[]{body});
        String result = "";
        try (matrix.db.Context context = this.getContext(request)) {
            try {
                // The body must be a single JSON object; anything else makes readObject throw,
                // which is handled by the catch below.
                JsonObject jsonObject = Json.createReader(new StringReader(body)).readObject();
                JsonObject retour = computeReusableObjects(context, jsonObject);
               
                result = retour.toString();
            } catch (Exception ex) {
                // Aborts any transaction left open by the business logic before rethrowing, so the
                // context is closed with no pending work; the outer catch turns the exception into
                // the error response.
                if (context.isTransactionActive()) {
                    context.abort();
                }
                throw ex;
            }
        } catch (Exception e) {
            this._logger.catching((Throwable)e);
            return LifecycleServices.getResponseFromException((Exception)e);
        }
        this._logger.exit((Object)result);
        Response response2 = Response.ok((Object)result, (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        return response2;
    }
 
    /**
     * Reads the "data" entries and the optional "operationDetail", runs the reusable-object
     * validation, and returns {status, results, report}, where results holds the ids that the
     * validation mapped to false.
     */
    public JsonObject computeReusableObjects(matrix.db.Context context, JsonObject jsonObject) throws Exception {
        StringList objectList = new StringList();
        String operationDetail = null;
        Map<String, String> listPhysicalid = new HashMap<>();
        
        if (jsonObject!=null && jsonObject.containsKey((Object)"data")) {
			JsonArray jarr = jsonObject.getJsonArray("data");
			if (jarr!=null) {
				for (int i=0;i<jarr.size();i++) {
					JsonObject ojson = jarr.getJsonObject(i);
					if (ojson!=null) {
						String objectId = "";
						
			            // When an entry has both keys, "objectId" overrides "physicalid":
			            // {"physicalid":"A","objectId":"B"} yields B; with neither key an
			            // empty-string id is still added.
			            if (ojson.containsKey((Object)"physicalid")) {
			                objectId = ojson.getString("physicalid");
			            }
			            if (ojson.containsKey((Object)"objectId")) {
			            	objectId = ojson.getString("objectId");
			            }
			            String parentId = null;
			            if (ojson.containsKey((Object)"rootid")) {
			                parentId = ojson.getString("rootid");
			            }
			            
			            objectList.add(objectId);
			        	// Entries without "rootid" are still put in the map with a null parent; a
			        	// repeated id overwrites its earlier map entry while objectList keeps both
			        	// copies.
			        	if (parentId != null) {
							listPhysicalid.put(objectId, parentId);
						} else {
							listPhysicalid.put(objectId, null);
						}
					}
				}		
			}
		}

		if (jsonObject!=null && jsonObject.containsKey((Object)"operationDetail")) {
            operationDetail = jsonObject.getString("operationDetail");
        }
		

		Set<String> localSetResults = new HashSet<String>();
		BusinessLogicForResuableObjects blrequest = new BusinessLogicForResuableObjects(context);
		String[] ids = (String[]) objectList.toArray(new String[objectList.size()]);
		this._logger.info(lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)",	objectList.size());
		Map<String, Boolean> checkValidityResult = new HashMap<String, Boolean>();
		// The validation fills checkValidityResult keyed by object id; only that map drives the
		// response below.
		blrequest.runValidationForReusableObjects(context, listPhysicalid, operationDetail, checkValidityResult);

		for (Map.Entry<String, Boolean> entry : checkValidityResult.entrySet()) {
			// Only ids mapped to false are collected; collecting them in a HashSet removes repeats
			// and leaves their output order unspecified.
			if (!entry.getValue()) {
		          localSetResults.add(entry.getKey());
			}
		}

		JsonObjectBuilder jsObjBuilder = Json.createObjectBuilder();
		JsonArrayBuilder jsArrayBuilderResults = Json.createArrayBuilder();
		JsonArrayBuilder jsArrayBuilderReport = Json.createArrayBuilder();
		// The status is always "success" and the report array is always empty; errors surface only
		// as exceptions handled by the endpoint.
		String status = "success";

		for (String o:localSetResults) {
			jsArrayBuilderResults.add(o);
		}
		jsObjBuilder.add("status", status);
		jsObjBuilder.add("results", jsArrayBuilderResults);
		jsObjBuilder.add("report", jsArrayBuilderReport);

		JsonObject jsonObj = jsObjBuilder.build();
		return jsonObj;
	}
    
    @POST
    @Path(value="/initialize_objects")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response runInitializationBLs(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
        this._logger.entry(new Object[]{body});
        String result = "";
        try (matrix.db.Context context = this.getContext(request)) {
            try {
                JsonObject jsonObject = Json.createReader(new StringReader(body)).readObject();
                JsonObject retour = runInitializationBLs(context, jsonObject);
               
                result = retour.toString();
            } catch (Exception ex) {
                if (context.isTransactionActive()) {
                    context.abort();
                }
                throw ex;
            }
        } catch (Exception e) {
            this._logger.catching((Throwable)e);
            return LifecycleServices.getResponseFromException((Exception)e);
        }
        this._logger.exit((Object)result);
        Response response2 = Response.ok((Object)result, (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        return response2;
    }
 
    /**
     * Reads the "data" entries, "idCloningString" and "operationDetail", asks the cloning business
     * logic for initial attribute values, and returns, in request order, each object that received
     * at least one attribute together with its name/value pairs.
     */
    public JsonObject runInitializationBLs(matrix.db.Context context, JsonObject jsonObject) throws Exception {
        StringList objectList = new StringList();
        String cloningIdString = null;
        String operationDetail = null;
        Map<String, String> listPhysicalid = new HashMap<>();
        
        if (jsonObject!=null && jsonObject.containsKey((Object)"data")) {
			JsonArray jarr = jsonObject.getJsonArray("data");
			if (jarr!=null) {
				for (int i=0;i<jarr.size();i++) {
					JsonObject ojson = jarr.getJsonObject(i);
					if (ojson!=null) {
						String objectId = "";
						
			            if (ojson.containsKey((Object)"physicalid")) {
			                objectId = ojson.getString("physicalid");
			            }
			            if (ojson.containsKey((Object)"objectId")) {
			            	objectId = ojson.getString("objectId");
			            }
			            // Maps the chosen id to the entry's physicalid so it can be echoed back;
			            // {"physicalid":"P","objectId":"O"} stores O→P and the output item carries
			            // both values.
			            if (ojson.containsKey((Object)"physicalid")) {
			                listPhysicalid.put(objectId, ojson.getString("physicalid"));
			            }
			            
			            objectList.add(objectId);
					}
				}		
			}
		}

		if (jsonObject!=null && jsonObject.containsKey((Object)"idCloningString")) {
			cloningIdString = jsonObject.getString("idCloningString");
        }
		
		if (jsonObject!=null && jsonObject.containsKey((Object)"operationDetail")) {
            operationDetail = jsonObject.getString("operationDetail");
        }
		
		this._logger.info(lOGGERMARKER, "running runInitializationBLs on {} object(s) with cloning string {} and opdetail {}", objectList.size(), cloningIdString, operationDetail);
		Map<String, AttributeList> resultInitialization = new HashMap <String, AttributeList>();
		ENOLifecycleBusinessLogicServicesAtCloningItf businessLogic = new BusinessLogicExposedServices();
		// initializeClones fills resultInitialization keyed by the ids passed in objectList; ids
		// it leaves out are skipped in the output.
		businessLogic.initializeClones(context, cloningIdString, operationDetail, objectList, resultInitialization);

		JsonArrayBuilder jsArrayBuilderResults = Json.createArrayBuilder();
		// Walks objectList rather than the map so results follow the request order; a repeated
		// input id produces a repeated output item.
		Iterator it = objectList.iterator();
		 while(it.hasNext()) {
			 String objChild = (String) it.next();
			 if (resultInitialization.containsKey(objChild)) {
				 AttributeList attrList = resultInitialization.get(objChild);
				 // Objects whose attribute list is empty are left out of the results entirely.
				 if (attrList.size()==0)
					 continue;
				 
				JsonArrayBuilder ojAttrs = Json.createArrayBuilder();
				Iterator it2 = attrList.iterator();
				while (it2.hasNext()) {
					Attribute attr = (Attribute) it2.next();
					
					JsonObjectBuilder jsAttrBuilder = Json.createObjectBuilder();
		        	jsAttrBuilder.add("name", attr.getName());
		        	jsAttrBuilder.add("value", attr.getValue());
		        	
		        	ojAttrs.add(jsAttrBuilder);
				}
			 
				JsonObjectBuilder jsItemBuilder = Json.createObjectBuilder();
				
				 // "physicalid" appears in an item only when the matching input entry supplied
				 // one.
				 if (listPhysicalid.containsKey((Object)objChild)) {
					jsItemBuilder.add("physicalid", listPhysicalid.get(objChild));
				 }
				 
				 jsItemBuilder.add("objectId", objChild);
				 jsItemBuilder.add("attrs", ojAttrs);
				 
				 jsArrayBuilderResults.add(jsItemBuilder);
			 }
		 }
		 
		 
		JsonObjectBuilder jsObjBuilder = Json.createObjectBuilder();
		
		JsonArrayBuilder jsArrayBuilderReport = Json.createArrayBuilder();
		String status = "success";
		
		jsObjBuilder.add("status", status);
		jsObjBuilder.add("results", jsArrayBuilderResults);
		jsObjBuilder.add("report", jsArrayBuilderReport);

		JsonObject jsonObj = jsObjBuilder.build();
		return jsonObj;
	}
         
    @POST
    @Path(value="/capabilites")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response GetCapabilites(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
        this._logger.entry(new Object[]{body});
        Response _ret = null;
        try (matrix.db.Context context = this.getContext(request)){
            // Uses a new DuplicateService with an empty argument instead of the shared field, so a
            // limit set on the shared service does not apply here.
            DuplicateService duplicateService = new DuplicateService("");
            getCaps input = JSONPathParser.parse(body, getCaps.class);
            _ret =  Response.ok((Object)duplicateService.GetCapabilites(new DefaultContext(context), input), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            this._logger.catching((Throwable)e);
            return LifecycleServices.getResponseFromException((Exception)e);
        } finally {
            // The exit trace is written with an empty value on both success and error paths, since
            // it sits in finally.
            this._logger.exit((Object)"");
        }
        return _ret;
    }

    @POST
    @Path(value="/relatedobjects")
    @Consumes(value={"application/json", "application/ds-json"})
    @Produces(value={"application/json", "application/ds-json"})
    public Response GetRelatedObjectsSvc(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
        this._logger.entry(new Object[]{body});
        Response _ret = null;
      try (matrix.db.Context context = this.getContext(request)) {
            relatedObjects input = JSONPathParser.parse(body, relatedObjects.class);
            // Response building goes through GetRelatedObjects, which prefers an injected service
            // container over this request's context.
            _ret =  Response.ok((Object)GetRelatedObjects(context, input), (MediaType)MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            this._logger.catching((Throwable)e);
            return LifecycleServices.getResponseFromException((Exception)e);
        } finally {
            this._logger.exit((Object)"");
        }
        return _ret;
    }
    
    /**
     * Uses the injected svcContainer when create supplied one, otherwise builds the lookup from
     * the given context; a missing root surfaces as MissingRootException to the caller.
     */
    public RelatedObjectsResponse GetRelatedObjects(matrix.db.Context context,  relatedObjects input) throws MissingRootException {
         return  (this.svcContainer!=null)?RelatedObjectsService.GetRelatedObjects(this.svcContainer, input):
        	  RelatedObjectsService.GetRelatedObjects(context, input);
    }
    
    /**
     * Serializes each DupInfo with its own toJSON into a JSON array in list order; an empty list
     * gives "[]".
     */
    private String createJSON(List<DupInfo> types) {
    	JsonArrayBuilder jab = Json.createArrayBuilder();
        types.forEach((c) -> {
        		JsonObject jo = c.toJSON();
        		jab.add(jo);
        		
        });
        
        return jab.build().toString();
	}
    
    /**
     * Returns an authenticated context set to the VPLM application, with its locale taken from the
     * request; the caller owns it and must close it, which every endpoint does with
     * try-with-resources.
     */
    private matrix.db.Context getContext(HttpServletRequest request) throws Exception {
        matrix.db.Context _ret = this.getAuthenticatedContext(request, true);
        _ret.setApplication("VPLM");
        LifecycleServices.setContextLocaleFromRequest(_ret, request);
        return _ret;
    }
 
    public JSONObject executeDuplicate(matrix.db.Context context, String body) throws Exception {
        // Delegates with a null request; the three-argument overload does not read the request
        // either.
        return this.executeDuplicate(context, body, null);
    }
 
    public JSONObject executeDuplicate(matrix.db.Context context, String body, HttpServletRequest request) throws Exception {
        IOperationResult or = this.executeDuplicate2(context, body);
        return new JSONObject(or.toJson());
    }
 
    public JSONObject executeDuplicate(matrix.db.Context context, String body, HttpServletRequest request, int limit) throws Exception {
        // The limit is set on the shared service and remains set after this call returns.
        this._duplicateService.setLimit(limit);
        return new JSONObject(this.executeDuplicate2(context, body).toJson());
    }
    
    private IOperationResult executeDuplicate2(matrix.db.Context context, String body) throws Exception {
    	// Connects the context only when needed, so callers may pass either an open or an
    	// unconnected context; the duplicate itself runs on a DefaultContext wrapper.
    	if (!context.isConnected())
    		context.connect();
        return this._duplicateService.executeDuplicate(new DefaultContext(context), body);
    }
    
    /**
     * Factory for callers that already have a SvcContainer; the constructor still creates the
     * shared DuplicateService, and the container only affects GetRelatedObjects.
     */
    static public DuplicateResource create(SvcContainer sc) {
  	  DuplicateResource ret = new DuplicateResource();
  	  ret.setSvcContainer(sc);
  	  return ret;
    }
    private void setSvcContainer(SvcContainer sc) {
      	this.svcContainer = sc;
    }
}
