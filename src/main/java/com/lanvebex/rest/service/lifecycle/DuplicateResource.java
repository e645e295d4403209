/*
 * Serves REST endpoints under /duplicate. They cover synchronous and asynchronous structure
 * duplication, option and info lookup, reusable-object computation, clone initialization,
 * capabilities and related-object queries. Each endpoint opens an authenticated context through
 * getContext, parses the JSON body and hands it to a lifecycle service, then returns the outcome
 * or the error as a JSON response. The synchronous path runs inside a Transaction, commits only on
 * success, sends a background notification and then emits one "Created" event per duplicated
 * object through sendEvents. The shared DuplicateService keeps a limit set by one executeDuplicate
 * overload, and an optional SvcContainer set through create changes how related objects are
 * fetched.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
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
import com.lanvebex.message.MessageConnector;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.dupInfoInput;
import com.lanvebex.rest.service.lifecycle.payload.getCaps;
import com.lanvebex.rest.service.lifecycle.payload.relatedObjects;
import com.lanvebex.rest.service.response.RelatedObjectsResponse;
import com.lanvebex.rest.service.response.SuccessWithData;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *
 * Business Class extending {@link RestService}. Support of REST API duplicate
 */
@Path("/duplicate")
public class DuplicateResource extends RestService {

    /**
     * Built with no configuration and used only by sendEvents to build the event payload object.
     */
    private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);
    /**
     * Tags the info logs written by the reusable-object and initialization runs, so they can be
     * filtered apart from other log lines.
     */
    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

    private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());
    /**
     * Shared by duplicateStructure, GetOptions and the executeDuplicate overloads. A limit set
     * through setLimit stays on this instance and applies to every later duplicate run on the same
     * resource.
     */
    private DuplicateService _duplicateService = new DuplicateService("Web");

    /**
     * Stays null unless the resource was built through create. GetRelatedObjects uses the
     * container-based lookup only when this is non-null.
     */
    private SvcContainer svcContainer = null;

    /**
     * Duplicates a structure
     *
     * @param request request
     * @param response response
     * @param parameters duplicate JSON parameters for instance : restPort=19696 root=source#D210D3676C48000039A1CC8000032CDC
     *            titleBlockExclusion=false copyRelatedObjects=true copyConnectedCoreData=true checkout=false resolveObstructions=false
     *        whereUsedExpansion=none revision=gold delimiter=false handleTemporaryItems=true multipleRoots=true
     * @return JSON duplicate result
     */
    @POST
    @Path("/structure")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response duplicateStructure(@Context HttpServletRequest request, @Context HttpServletResponse response,
            String parameters) {
        _logger.entry(parameters);
        new NullOperationResult();
        IOperationResult res;
        // The context is closed when this block ends, so sendEvents below still runs on the open
        // context after the transaction block has finished.
        try (matrix.db.Context ctx = getContext(request);) {
            DurationChecker notification = null;
            boolean isSuccess = false;
            try (Transaction tr = new Transaction(ctx, false, true)) {
                // Created as the first step inside the try, so the finally can tell whether the
                // operation started. If building the Transaction throws, this stays null and no
                // background notification is sent.
                notification = new DurationChecker();
                PCSLogger pcsLog = new PCSLogger("Duplicate");
                res = executeDuplicate2(tr.getContext(), parameters);
                pcsLog.Stop();

                // Commit is attempted only when the duplicate reports success; any other state
                // leaves the transaction uncommitted when it closes.
                if (res.getState() == OperationState.success) {
                    // A failed commit downgrades the result to failure, so both the response and
                    // the notification report a failure instead of a success that was never
                    // stored.
                    if (!tr.Commit()) {
                        _logger
                                .error("Duplicate reported success but transaction could NOT be committed!");
                        res.setState(OperationState.failure);
                    } else {
                        isSuccess = true;
                    }
                }

            } catch (Exception e) {
                // Errors from the duplicate run or the commit are returned as a 200 response
                // carrying an ExceptionOperationResult, with messages from the context's NLS
                // service. The finally below still runs and reports Failure, because isSuccess is
                // still false.
                _logger.catching(e);
                return Response
                        .ok(new ExceptionOperationResult(ctx, e, new DefaultNLSService(ctx)).toJson(),
                                MediaType.APPLICATION_JSON_TYPE)
                        .build();
            } finally {
                // The notification is sent on success and on failure alike; only its status
                // differs, chosen from isSuccess.
                if (notification != null) {
                    NotificationServices.sendBackgroundNotificationIf(ctx, request, parameters,
                            notification, NotificationServices.BackgroundNotificationCommand.Duplicate,
                            isSuccess ? NotificationServices.BackgroundNotificationStatus.Success
                                    : NotificationServices.BackgroundNotificationStatus.Failure);
                }
            }

            // The result is parsed back from its own JSON text so sendEvents can walk its
            // "results" array. This step is reached for failure states too, not just for
            // successes.
            JsonReader rdr = Json.createReader(new StringReader(res.toJson()));
            JsonObject jo = rdr.readObject();
            rdr.close();
            sendEvents(ctx, jo);
        } catch (Exception e) {
            // Covers failures from getContext, from parsing the result or from the context close.
            // This ExceptionOperationResult is built without the context, unlike the one in the
            // inner catch.
            _logger.catching(e);
            return Response.ok(new ExceptionOperationResult(e).toJson(),
                    MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Throwable t) {
            // Catches non-Exception throwables such as Errors, so the client still gets a JSON
            // result instead of a server error.
            _logger.catching(t);
            return Response.ok(new ExceptionOperationResult(t).toJson(),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }

        try {
            String result = res.toJson();
            // Results with fewer than 10 entries are logged in full. For example, 25 entries in
            // success state log only "Duplicate complete", "Result:success" and "Num:25" on
            // separate lines.
            if (res.getResult().size() < 10) {
                _logger.exit(result);
            } else {
                String shortRes = String.format("Duplicate complete\nResult:%s\nNum:%d",
                        res.getState().toString(), res.getResult().size());
                _logger.exit(shortRes);
            }
            return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            // If serializing or measuring the result fails, a failure OperationResult carrying the
            // exception message is returned instead.
            OperationResult bad = new OperationResult(null);
            bad.setPartialFailureMessage(e.getMessage());
            bad.setState(OperationState.failure);
            return Response.ok(bad.toJson(), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Start asynchronous duplication of a structure based on the results of /options
     *
     * @param request request
     * @param response response
     * @param parameters duplicate GetOptions JSON parameters for instance : root=Concept#baf3cc7e985a [
     * @return JSON asynchronous duplicate result for instance hash=4M1PR48I6FIONWJ6TF3YB1OXZ752az8
     */
    @POST
    @Path("/start")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response duplicateAsync(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);

        try {
            // the context is left open for the asynchronous duplication
            matrix.db.Context ctx = getContext(request);
            // Uses a fresh service built with the no-argument constructor rather than the shared
            // field. The returned hash identifies the started job for later calls.
            DuplicateService svc = new DuplicateService();
            String hash = svc.executeDuplicateAsync(new DefaultContext(ctx), parameters);
            return Response.ok(new SuccessWithData(hash), MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
    }

    /**
     * Gets the duplicate options.
     *
     * @param request request
     * @param response response
     * @param parameters GetOptions payload JSON parameters for instance : root=source#79AD2F4D3D920000606AC20200019650 [
     * @return GetOptions result
     */
    @POST
    @Path("/options")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response GetOptions(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        JSONObject result = null;

        try (matrix.db.Context ctx = getContext(request);) {
            // The raw JSON body goes to the shared service unparsed.
            result = _duplicateService.getOptions(ctx, parameters);
        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.exit(result);
        // result is non-null here because every failure returns earlier from the catch.
        return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Get Information of source objects.
     *
     * @param request request
     * @param response response
     * @param parameters info payload JSON parameters *for instance : root=Concept#baf3cc7e985a [
     * @return JSON array of the duplicate information
     */
    @POST
    @Path("/info")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response GetInfo(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        String json = "";

        try (matrix.db.Context ctx = getContext(request)) {
            // The body is mapped onto dupInfoInput. GetDupInfo works through a container built
            // from this context, and createJSON turns its list into a JSON array.
            dupInfoInput input = JSONPathParser.parse(parameters, dupInfoInput.class);
            GetDupInfo svc = new GetDupInfo(SvcContainer.create(ctx));
            json = createJSON(svc.getInfo(input));
        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.exit(json);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();        
    }

    /**
     * Compute reusable objects
     * @param request request
     * @param response response
     * @param parameters JSON parameters for instance:  {{  "operationDetail": " "data": [ {  "rootid": "source#ABCDE,   "objectId": "source#xyz"  },     {  "rootid": "source#ABCDE",  "objectId": "source#xyz"  } ]}}  
     * @return reusable objects id
     */    
    @POST
    @Path("/reusable_objects")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response computeReusableObjects(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        String json = "";

        try (matrix.db.Context ctx = getContext(request);) {

            try {
                // Any failure in parsing or computing aborts a transaction left active on the
                // context before rethrowing, so the context does not close with pending work.
                JsonReader jsonReader = Json.createReader(new StringReader(parameters));
                JsonObject jsonObject = jsonReader.readObject();
                JsonObject resultJsonOb = computeReusableObjects(ctx, jsonObject);
                json = resultJsonOb.toString();

            } catch (Exception e) {
                if (ctx.isTransactionActive()) {
                    ctx.abort();
                }
                throw e;
            }

        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.exit(json);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }
    
 
    
    /**
     * Reads the "data" entries into an object-to-root map and runs the opening business logic on
     * them. It then reports as reusable each id that the logic's cache marks false. It can be
     * called directly with an existing context, outside the HTTP endpoint.
     */
    public JsonObject computeReusableObjects(matrix.db.Context ctx, JsonObject jsonObject) throws Exception {
        StringList listObjects = new StringList();
        String opDetail = null;

        // object id -> root id (null when no root is given)
        Map revisedObj = new HashMap<>();

        // A null body or a missing or null "data" array leaves the map empty; the business logic
        // is still run with that empty map.
        if (jsonObject != null && jsonObject.containsKey("data")) {
            JsonArray dataJsonArray = jsonObject.getJsonArray("data");
            if (dataJsonArray != null) {
                for (int d = 0; d < dataJsonArray.size(); d++) {
                    JsonObject dataJO = dataJsonArray.getJsonObject(d);
                    if (dataJO != null) {
                        // objectId takes precedence over physicalid, and an entry with neither
                        // uses the empty string. For example, {"physicalid":"A","objectId":"B"}
                        // gives id B.
                        String id = "";
                        if (dataJO.containsKey("physicalid")) {
                            id = dataJO.getString("physicalid");
                        }

                        if (dataJO.containsKey("objectId")) {
                            id = dataJO.getString("objectId");
                        }
                        String rootid = null;
                        if (dataJO.containsKey("rootid")) {
                            rootid= dataJO.getString("rootid");
                        }
                        listObjects.add(id);
                        // An entry without rootid maps to null. When two entries share an id, the
                        // later root overwrites the earlier one in the map.
                        if (rootid != null) {
                            revisedObj.put(id, rootid);
                        }else {
                            revisedObj.put(id, null);
                        }                        
                    }
                }
            }
        }

        if (jsonObject != null && jsonObject.containsKey("operationDetail")) {
            opDetail = jsonObject.getString("operationDetail");
        }

        // A HashSet, so the ids in "results" come out in no particular order.
        Set<String> reuselist = new HashSet();

        BusinessLogicForResuableObjects service = new BusinessLogicForResuableObjects (ctx);
        String[] sarray = listObjects.toArray(new String[listObjects.size()]);
        _logger.info(lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)",
                listObjects.size());

        // Filled by runOpeningsForReusableObjects. For example, a cache of {X:true, Y:false}
        // yields "results": ["Y"]. The ids reported come from this cache, not straight from the
        // input list.
        Map<String,Boolean> isPlpOpeningTypeResultCache = new HashMap<String,Boolean>();
        service.runOpeningsForReusableObjects(ctx, revisedObj, opDetail, isPlpOpeningTypeResultCache);

        for (Map.Entry<String, Boolean> ienty: isPlpOpeningTypeResultCache.entrySet()) {
            if (!ienty.getValue()) {
                reuselist.add(ienty.getKey());
            }
        }

        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        JsonArrayBuilder resultsArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder reportArrayBuilder = Json.createArrayBuilder();
        // The status is always "success" and the report is always empty; failures leave this
        // method as exceptions instead.
        String statusValue = "success";

        for (String objectId : reuselist) {
            resultsArrayBuilder.add(objectId);
        }

        objectBuilder.add("status", statusValue);
        objectBuilder.add("results",resultsArrayBuilder);
        objectBuilder.add("report",reportArrayBuilder);

        return objectBuilder.build();     


    }

    
    /**
     * relies on initializeClones  
     * Run initialization BLs on objects
     * @param request request
     * @param response response
     * @param parameters compute results JSON parameters for instance: {"operationDetail": "NoOpDetail","idCloningString": "#123","data": [ { "physicalid": "source#ABCDE", "objectId": "source#xyz" }, ...  ] }
     * @return JSON modified object attributes 
     */    
    @POST
    @Path("/initialize_objects")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response runInitializationBLs(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        String json = "";

        try (matrix.db.Context ctx = getContext(request);) {

            try {
                // As in computeReusableObjects above, an active transaction is aborted on failure
                // before the exception is rethrown to the outer handler.
                JsonReader jsonReader = Json.createReader(new StringReader(parameters));
                JsonObject jsonObject = jsonReader.readObject();
                JsonObject resultJsonOb = runInitializationBLs(ctx, jsonObject);
                json = resultJsonOb.toString();

            } catch (Exception e) {
                if (ctx.isTransactionActive()) {
                    ctx.abort();
                }
                throw e;
            }

        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.exit(json);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

 

    /**
     * Collects the object ids from "data", runs the clone-initialization business logic with the
     * cloning string and operation detail, and returns the attribute values it chose per object.
     * It is public so it can be called with an existing context outside the endpoint.
     */
    public JsonObject runInitializationBLs(matrix.db.Context ctx, JsonObject jsonObject) throws Exception {
        StringList listObjects = new StringList();
        String cloningString = null;
        String opDetail = null;
        Map<String,String> isPhysicalid= new HashMap<String, String>();

        if (jsonObject != null && jsonObject.containsKey("data")) {
            JsonArray dataJsonArray = jsonObject.getJsonArray("data");
            if (dataJsonArray != null) {
                for (int d = 0; d < dataJsonArray.size(); d++) {
                    JsonObject dataJO = dataJsonArray.getJsonObject(d);
                    if (dataJO != null) {
                        // The same id precedence applies: objectId overrides physicalid. The
                        // physicalid is stored under the chosen id, so
                        // {"physicalid":"P","objectId":"O"} records O mapped to P for echoing in
                        // the response.
                        String id = "";
                        if (dataJO.containsKey("physicalid")) {
                            id = dataJO.getString("physicalid");
                        }

                        if (dataJO.containsKey("objectId")) {
                            id = dataJO.getString("objectId");
                        }

                        if (dataJO.containsKey("physicalid")) {
                            isPhysicalid.put(id, dataJO.getString("physicalid"));
                        }

                        listObjects.add(id);
                    }
                }
            }
        }

        if (jsonObject != null && jsonObject.containsKey("idCloningString")) {
            cloningString = jsonObject.getString("idCloningString");
        }

        if (jsonObject != null && jsonObject.containsKey("operationDetail")) {
            opDetail = jsonObject.getString("operationDetail");
        }

        _logger.info(lOGGERMARKER,
                "running runInitializationBLs on {} object(s) with cloning string {} and opdetail {}",
                listObjects.size(), cloningString, opDetail);

        matrix.db.Context newCtx = ctx;

        ENOLifecycleBusinessLogicServicesAtCloningItf service = new BusinessLogicExposedServices();
        Map<String, AttributeList> attributesToModify = new HashMap<String, AttributeList>();
        // initializeClones fills attributesToModify, keyed by object id, with the attributes to
        // set on each clone.
        service.initializeClones(newCtx, cloningString, opDetail, listObjects, attributesToModify);

        // build result
        JsonArrayBuilder objectsArrayBuilder = Json.createArrayBuilder();
        // Walks the input order, so an id listed twice in "data" also appears twice in "results".
        for (String objectId : listObjects) {
            // Objects with no entry or with an empty attribute list are left out, so "results"
            // holds only objects that have values to set.
            if (attributesToModify.containsKey(objectId) == false) {
                continue;
            }

            AttributeList attributesList = attributesToModify.get(objectId);
            if (attributesList.size() == 0) {
                continue;
            }

            // create attrs with name/value
            JsonArrayBuilder attrsArrayBuilder = Json.createArrayBuilder();
            Iterator<?> iterator = attributesList.iterator();
            while (iterator.hasNext()) {
                // Elements come from the untyped AttributeList iterator and are cast to Attribute
                // to read name and value.
                Attribute attribute = (Attribute) iterator.next();
                JsonObjectBuilder attrsobjectBuilder = Json.createObjectBuilder();
                attrsobjectBuilder.add("name", attribute.getName());
                attrsobjectBuilder.add("value", attribute.getValue());
                attrsArrayBuilder.add(attrsobjectBuilder);
            }
            
            // create object with id/attrs tags
            JsonObjectBuilder itemBuilder = Json.createObjectBuilder();
            // physicalid is echoed only when the caller supplied one for this object.
            if (isPhysicalid.containsKey(objectId)) {
                itemBuilder.add("physicalid", isPhysicalid.get(objectId));
            }
            itemBuilder.add("objectId", objectId);
            itemBuilder.add("attrs", attrsArrayBuilder);

            // add object to the list of objects
            objectsArrayBuilder.add(itemBuilder);
        }

        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        JsonArrayBuilder reportArrayBuilder = Json.createArrayBuilder();

        objectBuilder.add("status", "success");
        objectBuilder.add("results", objectsArrayBuilder);
        objectBuilder.add("report", reportArrayBuilder);

        return objectBuilder.build();

    }

    
    
    /**
     * Get duplicate operations capabilities.
     *
     * @param request request
     * @param response response
     * @param parameters capabilities payload JSON parameters for instance : null
     * @return capabilities JSON result
     */
    @POST
    @Path("/capabilites")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response GetCapabilites(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        try (matrix.db.Context ctx = getContext(request);) {
            // Builds a separate service with an empty-string argument rather than using the shared
            // field; the body is mapped onto getCaps first.
            DuplicateService svc = new DuplicateService("");
            getCaps gp = JSONPathParser.parse(parameters, getCaps.class);
            return Response.ok(svc.GetCapabilites(new DefaultContext(ctx), gp),
                    MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        } finally {
            // Exit is logged with an empty string on every path, including errors.
            _logger.exit("");
        }
    }

    /**
     * GetRelatedObjects returns related objects of root objects
     *
     * @param request request
     * @param response response
     * @param parameters relatedobjects payload JSON parameters
     * @return relatedobjects JSON result
     */
    @POST
    @Path("/relatedobjects")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response GetRelatedObjectsSvc(@Context HttpServletRequest request,
            @Context HttpServletResponse response, String parameters) {
        _logger.entry(parameters);
        try (matrix.db.Context ctx = getContext(request);) {
            // The body is mapped onto relatedObjects; the returned RelatedObjectsResponse is
            // serialized by the JAX-RS runtime.
            relatedObjects indata = JSONPathParser.parse(parameters, relatedObjects.class);
            return Response.ok(GetRelatedObjects(ctx, indata), MediaType.APPLICATION_JSON_TYPE)
                    .build();
        } catch (Exception e) {
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        } finally {
            _logger.exit("");
        }
    }

    /**
     * Uses the SvcContainer set through create when there is one; otherwise it queries through the
     * given context.
     */
    public RelatedObjectsResponse GetRelatedObjects(matrix.db.Context ctx, relatedObjects indata)
            throws MissingRootException, ExpandException {

        RelatedObjectsResponse result = null;
        result = svcContainer != null ? RelatedObjectsService.GetRelatedObjects(svcContainer, indata)
                : RelatedObjectsService.GetRelatedObjects(ctx, indata);

        return result;
    }

    /**
     * Each DupInfo's toJSON value becomes one element of a JSON array, kept in list order.
     */
    private String createJSON(List<DupInfo> dupInfo) {
        JsonArrayBuilder arr = Json.createArrayBuilder();
        dupInfo.forEach(info -> arr.add(info.toJSON()));
        return arr.build().toString();
    }

    /**
     * Gets the context.
     *
     * @param request request
     * @return the context
     * @throws Exception the exception
     */
    private matrix.db.Context getContext(HttpServletRequest request) throws Exception {
        matrix.db.Context ctx = null;
        // The authenticated context gets the application name and the request's locale before any
        // service uses it.
        ctx = getAuthenticatedContext(request, true);
        ctx.setApplication("VPLM");
        LifecycleServices.setContextLocaleFromRequest(ctx, request);
        return ctx;
    }

    /**
     * Delegates with a null request.
     */
    public JSONObject executeDuplicate(matrix.db.Context ctx, String parameters) throws Exception {
        return executeDuplicate(ctx, parameters, null);
    }

    /**
     * Runs the duplicate without the transaction, commit and notification handling of
     * duplicateStructure, so the caller owns the commit. Events are sent before the result is
     * returned.
     */
    public JSONObject executeDuplicate(matrix.db.Context ctx, String parameters, HttpServletRequest request)
            throws Exception {
        JSONObject res = new JSONObject(executeDuplicate2(ctx, parameters).toJson());
        sendEvents(ctx, res);
        return res;
    }

    public JSONObject executeDuplicate(matrix.db.Context ctx, String parameters, HttpServletRequest request, int maximum)
            throws Exception {
        // The limit stays set on the shared service, so it also applies to later calls on this
        // resource instance.
        _duplicateService.setLimit(maximum);
        JSONObject res = new JSONObject(executeDuplicate2(ctx, parameters).toJson());
        sendEvents(ctx, res);
        return res;
    }

    private IOperationResult executeDuplicate2(matrix.db.Context ctx, String parameters) throws Exception {
        matrix.db.Context newCtx = ctx;
        // newCtx is the same object as ctx; it is connected only when not already connected, then
        // wrapped in a DefaultContext for the service.
        if (!ctx.isConnected()) {
            newCtx.connect();
        }
        return _duplicateService.executeDuplicate(new DefaultContext(newCtx), parameters);
    }

    /**
     * Creates a resource bound to the given service container.
     *
     * @param svcHandler the svc handler
     * @return the duplicate resource
     */
    public static DuplicateResource create(SvcContainer svcHandler) {
        // A resource built here fetches related objects through the given container instead of a
        // context.
        DuplicateResource resource = new DuplicateResource();
        resource.setSvcContainer(svcHandler);
        return resource;
    }

    /**
     * Sets the svc container.
     *
     * @param svcContainer the new svc container
     */
    private void setSvcContainer(SvcContainer svcContainer) {
        this.svcContainer = svcContainer;
    }
    
    /**
     * Expects "results" to be an array of arrays and reads only the first object of each inner
     * array. When its physicalid passes LifecycleServices.isCID, it sends a "Created" event whose
     * predicate "method" carries the value "duplicate". All errors are logged and swallowed, so
     * event delivery never changes the duplicate response.
     */
    private void sendEvents(matrix.db.Context ctx, JsonObject res) throws MatrixException {
        try {
            String physicalId = "";

            if (!res.isEmpty() && res.containsKey("results")) {
                JsonArray results = res.getJsonArray("results"); // results is array of array
                for (int i = 0; i < results.size(); i++) {
                    JsonArray in = results.getJsonArray(i);
                    JsonObject jo = in.getJsonObject(0);

                    if (jo.containsKey("sourceid")) {
                        jo.getString("sourceid");
                    }

                    if (jo.containsKey("physicalid")) {
                        physicalId = jo.getString("physicalid");
                    }

                    if(LifecycleServices.isCID(physicalId)) {

                        String eventType = "Created";
                        JsonObject objectMap = JSON_BUILDER_FACTORY.createObjectBuilder()
                                .add("@type", "xs:String")
                                .add("Value", "duplicate").build();
                        String predicate = "method";

                        // The business object is built from the id only to look up its type name
                        // for the message.
                        BusinessObject subjectBO = new BusinessObject(physicalId);
                        _logger.debug("eventType = {}", eventType );
                        _logger.debug("subjectBO ID = {}",physicalId );
                        _logger.debug("objectMap = {}", objectMap);
                        _logger.debug("predicate = {}", predicate);

                        try {
                            // Measures and logs the send time of each event.
                            final Long t0 = System.currentTimeMillis();
                            MessageConnector.sendEventMessage(ctx, eventType, physicalId,
                                    subjectBO.getTypeName(ctx), objectMap, predicate);
                            final Long elapsedTime = System.currentTimeMillis() - t0;
                            _logger.info("########EVENT PCS: Message Connector send time (ms): " + elapsedTime);
                        } catch (Exception e2) {
                            _logger.info("MessageConnector.sendEventMessage Failed");
                            e2.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            _logger.catching(e);
            e.printStackTrace();
        }
    }

    private void sendEvents(matrix.db.Context ctx, JSONObject res) throws MatrixException {
        // Converts by serializing and reparsing the JSONObject, so both result types share the
        // same event logic.
        sendEvents(ctx,Json.createReader(new StringReader(res.toString())).readObject());
    }

}
