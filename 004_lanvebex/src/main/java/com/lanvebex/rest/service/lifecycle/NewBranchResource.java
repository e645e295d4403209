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
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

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

/**
 * Every endpoint path below is appended to "/newbranch". getAuthenticatedContext, which each
 * endpoint calls, is inherited from the RestService base class.
 */
@Path("/newbranch")
public class NewBranchResource extends RestService {
    /**
     * Logger looked up by a fixed name rather than by class. It receives the per-request info
     * lines, the failures with their stack traces, and the entry/exit traces of the workers.
     */
    private static final XLogger _logger = XLoggerFactory.getXLogger("ENOLifecycleWebServices_NewBranch");
    /**
     * Marker passed to the trace, info and warn calls made inside the workers, which separates
     * those lines from the endpoint-level log lines that carry no marker.
     */
    private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

    /**
     * REST entry point completing the selection of the NewBranch command.
     */
    @POST
    @Path("/prepare_newbranch_completesel")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})

    public Response prepareNewBranchCompleteSel(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String requestInJson) throws Exception {

        // jsonOut is read only after the outer try completes normally. Every failure returns from
        // the outer catch first, so its null start value never reaches Response.ok.
        JsonObject jsonOut = null;
        JsonObject jsonIn = null;
        JsonObject jsonPempacketMessage = Json.createObjectBuilder().build();
        String user = null;

        // try-with-resources closes the context on success and on failure. The user and role are
        // read only for the log line that follows.
        try (matrix.db.Context clientContext = getAuthenticatedContext(request, true)) {
            user = clientContext.getUser();
            String role = clientContext.getRole();
            _logger.info("prepareNewBranchCompleteSel user:{} role:{}", user, role);
            // Forced to VPLM
            clientContext.setApplication("VPLM");
            // Initialize right Locale for the thread
            LifecycleServices.setContextLocaleFromRequest(clientContext, request);
            // start(true) below needs a live connection, so the context is connected first if it
            // is not connected already.
            if (!clientContext.isConnected())
                clientContext.connect();
            // Opens the transaction that the abort calls below close; the worker runs inside it.
            clientContext.start(true);
            try {
                // **********************************************************************************
                // This is the main call for the service providing by this rest
                // as matrix context took in param.
                jsonIn = Json.createReader(new StringReader(requestInJson)).readObject();
                // The command type is fixed to "NewBranch" here. This worker uses it only in its
                // entry log line, not to choose its behaviour.
                jsonOut = prepareLifecycleOperationCompleteSel(clientContext, "NewBranch", jsonIn);
                // **********************************************************************************
            } catch (Exception e) {
                // Aborts before rethrowing so that the context is not closed with a transaction
                // still open. The outer catch then builds the error response.
                if (clientContext.isTransactionActive()) {
                    clientContext.abort();
                }
                throw e;
            }
            // The transaction is aborted after a normal return as well, so nothing done inside it
            // during this preparation call is kept.
            if (clientContext.isTransactionActive()) {
                clientContext.abort();
            }
        } catch (Exception e) {
            // Any failure, from authentication through the worker, is logged with its stack trace
            // and converted by getResponseFromException instead of reaching the container.
            _logger.error("prepareNewBranchCompleteSel failed " + e.toString());
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.info("prepareNewBranchCompleteSel OK");
        // The body is always labelled application/json, even when the caller sent
        // application/ds-json.
        Response myResponse = Response.ok(jsonOut.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        return myResponse;
    }


    /**
     * REST entry point checking the NewBranch availability of the selected objects.
     */
    @POST
    @Path("/prepare_newbranch_checkavailability")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})

    public Response prepareNewBranchCheckAvailability(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String requestInJson) throws Exception {

        JsonObject jsonOut = null;
        JsonObject jsonIn = null;
        JsonObject jsonPempacketMessage = Json.createObjectBuilder().build();
        String user = null;

        // Follows the same sequence as prepareNewBranchCompleteSel: authenticate, set the
        // application and locale, connect, start, run the worker, then abort.
        try (matrix.db.Context clientContext = getAuthenticatedContext(request, true)) {
            user = clientContext.getUser();
            String role = clientContext.getRole();
            _logger.info("prepareNewBranchCheckAvailability user:{} role:{}", user, role);
            // Forced to VPLM
            clientContext.setApplication("VPLM");
            // Initialize right Locale for the thread
            LifecycleServices.setContextLocaleFromRequest(clientContext, request);
            if (!clientContext.isConnected())
                clientContext.connect();
            clientContext.start(true);
            try {
                // **********************************************************************************
                // This is the main call for the service providing by this rest as matrix context took in param.
                jsonIn = Json.createReader(new StringReader(requestInJson)).readObject();
                // Calls the worker overload that takes the context. The "NewBranch" value decides
                // which missing-property case that worker logs as a warning.
                jsonOut = prepareNewBranchCheckAvailability(clientContext, "NewBranch", jsonIn);
                // **********************************************************************************
            } catch (Exception e) {
                if (clientContext.isTransactionActive()) {
                    clientContext.abort();
                }
                throw e;
            }
            // This is a read-only check, so the transaction is discarded after success as well.
            if (clientContext.isTransactionActive()) {
                clientContext.abort();
            }
        } catch (Exception e) {
            _logger.error("prepareNewBranchCheckAvailability failed " + e.toString());
            _logger.catching(e);
            // jsonOut is never dereferenced on this path; the error response comes entirely from
            // the exception.
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.info("prepareNewBranchCheckAvailability OK");
        Response myResponse = Response.ok(jsonOut.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        return myResponse;
    }

    /**
     * REST entry point returning the requested attributes of the selected objects.
     */
    @POST
    @Path("/prepare_attributeslist")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})

    public Response prepareAttributesList(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String requestInJson) throws Exception {

        JsonObject jsonOut = null;
        JsonObject jsonIn = null;
        JsonObject jsonPempacketMessage = Json.createObjectBuilder().build();
        String user = null;

        try (matrix.db.Context clientContext = getAuthenticatedContext(request, true)) {
            user = clientContext.getUser();
            String role = clientContext.getRole();
            _logger.info("prepareAttributesList user:{} role:{}", user, role);
            // Forced to VPLM
            clientContext.setApplication("VPLM");
            // Initialize right Locale for the thread
            LifecycleServices.setContextLocaleFromRequest(clientContext, request);
            if (!clientContext.isConnected())
                clientContext.connect();
            clientContext.start(true);
            try {
                // **********************************************************************************
                // This is the main call for the service providing by this rest as matrix context took in param.
                String fcsUrl = CAAWebServicesUtil.get3DSpaceURL(clientContext);
                jsonIn = Json.createReader(new StringReader(requestInJson)).readObject();
                // Dispatches to the worker overload (context, base URL, JSON), not to this
                // endpoint method.
                jsonOut = prepareAttributesList(clientContext, fcsUrl, jsonIn);
                // **********************************************************************************
            } catch (Exception e) {
                if (clientContext.isTransactionActive()) {
                    clientContext.abort();
                }
                throw e;
            }
            // Any changes are discarded here, as in the other preparation endpoints.
            if (clientContext.isTransactionActive()) {
                clientContext.abort();
            }
        } catch (Exception e) {
            _logger.error("prepareAttributesList failed " + e.toString());
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.info("prepareAttributesList OK");
        Response myResponse = Response.ok(jsonOut.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        return myResponse;
    }


    /**
     * REST entry point returning the attribute masks of the NewBranch command for the selected objects.
     */
    @POST
    @Path("/prepare_newbranch_maskattributes")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})

    public Response prepareNewBranchMaskAttributes(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String requestInJson) throws Exception {

        JsonObject jsonOut = null;
        JsonObject jsonIn = null;
        JsonObject jsonPempacketMessage = Json.createObjectBuilder().build();
        String user = null;

        try (matrix.db.Context clientContext = getAuthenticatedContext(request, true)) {
            user = clientContext.getUser();
            String role = clientContext.getRole();
            _logger.info("prepareNewBranchMaskAttributes user:{} role:{}", user, role);
            // Forced to VPLM
            clientContext.setApplication("VPLM");
            // Initialize right Locale for the thread
            LifecycleServices.setContextLocaleFromRequest(clientContext, request);
            if (!clientContext.isConnected())
                clientContext.connect();
            clientContext.start(true);
            try {
                // **********************************************************************************
                // This is the main call for the service providing by this rest as matrix context took in param.
                jsonIn = Json.createReader(new StringReader(requestInJson)).readObject();
                // "NewBranch" becomes both the form id for attribute display and the command key
                // registered for each type's mask.
                jsonOut = prepareNewBranchMaskAttributes(clientContext, "NewBranch", jsonIn);
                // **********************************************************************************
            } catch (Exception e) {
                if (clientContext.isTransactionActive()) {
                    clientContext.abort();
                }
                throw e;
            }
            // The mask preparation only reads data, so the transaction is aborted once it has
            // returned.
            if (clientContext.isTransactionActive()) {
                clientContext.abort();
            }
        } catch (Exception e) {
            _logger.error("prepareNewBranchMaskAttributes failed " + e.toString());
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.info("prepareNewBranchMaskAttributes OK");
        Response myResponse = Response.ok(jsonOut.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        return myResponse;
    }

    /**
     * REST entry point executing the NewBranch operation.
     */
    @POST
    @Path("/execute_newbranch")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})

    public Response newBranch(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String requestInJson) throws Exception {

        // Created before the context is opened and passed at the end to
        // sendBackgroundNotificationIf, together with the outcome of the operation.
        DurationChecker operationTime = new DurationChecker();
        JsonObject jsonOut = null;
        JsonObject jsonIn = null;
        JsonObject jsonPempacketMessage = Json.createObjectBuilder().build();
        String user = null;

        try (matrix.db.Context clientContext = getAuthenticatedContext(request, true)) {
            user = clientContext.getUser();
            String role = clientContext.getRole();
            _logger.info("newBranch user:{} role:{}", user, role);
            // Forced to VPLM
            clientContext.setApplication("VPLM");
            // Initialize right Locale for the thread
            LifecycleServices.setContextLocaleFromRequest(clientContext, request);
            if (!clientContext.isConnected())
                clientContext.connect();
            clientContext.start(true);
            try {
                // **********************************************************************************
                // This is the main call for the service providing by this rest as matrix context took in param.
                jsonIn = Json.createReader(new StringReader(requestInJson)).readObject();
                // Unlike the preparation workers, this one commits or aborts its own transaction
                // before it returns.
                jsonOut = newBranchOperation(clientContext, jsonIn);
                // **********************************************************************************
            } catch (Exception e) {
                // The rollback comes first, so the client tasks below are read after the changes
                // have been discarded.
                if (clientContext.isTransactionActive()) {
                    clientContext.abort();
                }
                /*
                 * Here is the trick to return the TCL Messages.
                 */
                if (e instanceof MatrixException) {
                    // retrieve the TCL Messages
                    clientContext.updateClientTasks();
                    // updateClientTasks just above refreshes this list; null entries in it are
                    // skipped.
                    ClientTaskList list = clientContext.getClientTasks();
                    MatrixException me = null;
                    Iterator< ? > iter = list.iterator();
                    while (iter.hasNext()) {
                        ClientTask ct = (ClientTask) iter.next();
                        if (ct != null) {
                            String data = ct.getTaskData();
                            _logger.info("Got client task : {}", data);
                            // Only the text after the first occurrence of the delimiter is parsed.
                            // Tasks without the delimiter are logged and otherwise ignored.
                            String delimiter = "#FSMP#";
                            if (data.contains(delimiter)) {
                                // FSM protocol
                                int idx = data.indexOf(delimiter);
                                String fsmData = data.substring(idx + delimiter.length());
                                JsonObject jo = Json.createReader(
                                        new ByteArrayInputStream(fsmData.getBytes(StandardCharsets.UTF_8))).readObject();
                                String type = jo.getString("type");
                                if ("UXMessage".equals(type)) {
                                    JsonObject message = jo.getJsonObject("data");
                                    if (message != null) {
                                        String msg = message.getString("message");
                                        if (msg != null) {
                                            // The replacement exception is created only when a
                                            // first message is found, and any later messages are
                                            // appended to it in task order.
                                            if (me == null)
                                                me = new MatrixException();
                                            me.addMessage(msg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When at least one message was found, the rebuilt exception replaces the
                    // original, so the caller sees those messages instead of the raw error text.
                    if (me != null)
                        throw me;
                }

                // When no message was found, or the failure was not a MatrixException, the
                // original exception goes on to the outer catch.
                throw e;
            }
            // The worker normally closes the transaction itself; this abort acts only if it left
            // one open.
            if (clientContext.isTransactionActive()) {
                clientContext.abort();
            }
            // ================================================================
            // Send a websocket notification in case the operation took time
            NotificationServices.BackgroundNotificationStatus notificationOperationStatus;
            // A "status" of exactly "success" maps to Success. Any other value, or a missing key,
            // maps to Failure.
            if (jsonOut.containsKey("status")) {
                notificationOperationStatus = jsonOut.getString("status").equals("success")
                        ? NotificationServices.BackgroundNotificationStatus.Success
                        : NotificationServices.BackgroundNotificationStatus.Failure;
            } else {
                notificationOperationStatus = NotificationServices.BackgroundNotificationStatus.Failure;
            }

            // Reached only when the worker returned without an exception. Whether a notification
            // is actually sent, based on the measured duration, is decided inside
            // sendBackgroundNotificationIf.
            NotificationServices.sendBackgroundNotificationIf(clientContext, request, requestInJson, operationTime,
                    NotificationServices.BackgroundNotificationCommand.NewBranch, notificationOperationStatus);
            // ============================
        } catch (Exception e) {
            // Exceptions caught here include the rebuilt MatrixException carrying the UX messages,
            // and getResponseFromException turns it into the response.
            _logger.error("newBranch failed " + e.toString());
            _logger.catching(e);
            return LifecycleServices.getResponseFromException(e);
        }
        _logger.info("newBranch OK");
        Response myResponse = Response.ok(jsonOut.toString(), MediaType.APPLICATION_JSON_TYPE).build();
        return myResponse;
    }

    /**
     * Minimal wrapper handed to getIcons in prepareAttributesList. It carries only a type name,
     * and getAttribute returns null for any attribute name.
     */
    protected static class NBThumbnailInfo extends ObjectWrapperAbstract {
        public NBThumbnailInfo(String inTypeName) {
            super(inTypeName);
        }


        public java.util.List<String> getAttribute(String inAttribName) {
            return null;
        }
    }

    /**
     * Completes the selection with the once instantiable representation children of each input object,
     * adding a "visible" attribute to every returned element.
     * Fails if an input object is once instantiable and is not reached as a child of another input object.
     * 
     * @param context
     * @param commandType : Command ID for which the selection is completed.
     * @param jsonIn : rest input JSON
     * @return
     * @throws Exception
     */
    public JsonObject prepareLifecycleOperationCompleteSel(matrix.db.Context context, String commandType, JsonObject jsonIn)
            throws Exception {
        // commandType appears in this entry trace and nowhere else in the method.
        _logger.entry("{} prepareLifecycleOperationCompleteSel for {}", context.getCEStamp(), commandType);

        JsonObject jsonOut = null;
        String status = "failure";

        // Input elements keyed by id. With duplicate ids, the later element replaces the earlier
        // one in the map, but pidList keeps both entries, so the output repeats the later
        // element's fields twice.
        HashMap<String, JsonObject> myFamilyMap = new HashMap<String, JsonObject>();
        StringList pidList = new StringList();
        // analyze the input JSON
        // ===========================
        if (jsonIn == null) {
            // no error at definition time
        } else {
            if (jsonIn.containsKey("data")) {
                // new rest format
                JsonArray dataModels = jsonIn.getJsonArray("data");
                if (dataModels != null) {
                    for (int i = 0; i < dataModels.size(); i++) {
                        JsonObject dataModel = dataModels.getJsonObject(i);
                        if (dataModel != null) {
                            // "objectId" wins when both keys are present, because it is read
                            // second. An element with neither key is stored under the id "".
                            String id = "";
                            // First method: one value named physical id
                            if (dataModel.containsKey("physicalid")) {
                                id = dataModel.getString("physicalid");
                            }
                            // New methode : use id to allow both
                            if (dataModel.containsKey("objectId")) {
                                id = dataModel.getString("objectId");
                            }
                            myFamilyMap.put(id, dataModel);
                            pidList.add(id);
                        }
                    }
                }
            }

        } // end if else on jsonIn
          // once instantiable objects are marked as not processed until they are found by getRepChildrenImpl
        Map<String, Boolean> processStatus = new HashMap<>();
        // The type, name, revision and title feed the error report below. V_isOnceInstantiable
        // marks the objects that must be found as someone's child.
        StringList pwSelectList = new StringList();
        pwSelectList.add("type");
        pwSelectList.add("name");
        pwSelectList.add("revision");
        pwSelectList.add("attribute[PLMEntity.V_Name]");
        pwSelectList.add("attribute[PLMCoreRepReference.V_isOnceInstantiable]");

        // One batch query over the distinct input ids, keyed by physicalid; a null jsonIn or an
        // empty "data" leaves this map empty.
        Map<String, BusinessObjectWithSelect> pwMap = LifecycleServices.getSelectBusObjectData(context, myFamilyMap.keySet(), pwSelectList, "physicalid");
        for (String objPid : pwMap.keySet()) {
            BusinessObjectWithSelect pbos = pwMap.get(objPid);
            // Only the exact value "TRUE" puts an object in processStatus, as pending (false).
            // Objects with any other value are not tracked and can never cause the error below.
            String once = pbos.getSelectData("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
            if (once.equals("TRUE")) {
                processStatus.put(objPid, false);
            }
        }

        // now we have to add the children
        int oldPidSize = pidList.size();
        // Input ids come first in the output, in input order, and all of them start as visible.
        ArrayList<String> pidListWithChildren = new ArrayList<>();
        Map<String, Boolean> visibility = new HashMap<>();
        HashMap<String, String> parentMap = new HashMap<>();
        for (Object obj : pidList) {
            String currentPid = (String) obj;
            pidListWithChildren.add(currentPid);
            visibility.put(currentPid, new Boolean(true));
        }

        // Each input is expanded one level, and the children it yields are merged into
        // pidListWithChildren, visibility and processStatus.
        for (Object obj : pidList) {
            String currentPid = (String) obj;
            ArrayList<AggregatedRepChild> childrenList = new ArrayList<>();
            ArrayList<Boolean> isInstanceList = new ArrayList<>();
            // getRepChildrenImpl catches its own exceptions, so a failing expansion leaves these
            // lists short instead of ending the request.
            getRepChildrenImpl(context, new DomainObject(new BusinessObject(currentPid)), childrenList, isInstanceList);

            for (int i = 0; i < childrenList.size(); i++) {
                AggregatedRepChild currentChild = childrenList.get(i);
                // isInstanceList runs parallel to childrenList, so index i describes the i-th
                // child.
                boolean isInstance = isInstanceList.get(i);
                // Every child found, whether instance or reference, counts as processed. This
                // clears the pending flag of an input that is another input's child.
                processStatus.put(currentChild.pid, true);
                if (isInstance) {
                    // An instance child is visible only when its V_usage is non-null and differs
                    // from "3DPart". A child with usage "3DPart" is added with visible false, and
                    // that also overrides the true given earlier if the same id was an input.
                    String usage = currentChild.domainObject.getAttributeValue(context, "PLMEntity.V_usage");
                    if ((usage != null) && (!usage.equals("3DPart"))) {
                        visibility.put(currentChild.pid, new Boolean(true));
                    } else {
                        visibility.put(currentChild.pid, new Boolean(false));
                    }
                    // Only instance children are added, and each at most once. Reference children
                    // only clear their pending flag.
                    if (!pidListWithChildren.contains(currentChild.pid)) {
                        pidListWithChildren.add(currentChild.pid);
                    }
                }
            }
        }

        // special part --
        // run through the instances and if one of them is not processed, rise an error
        for (String instance : processStatus.keySet()) {
            Boolean oneStatus = processStatus.get(instance);
            if (!oneStatus) {
                // there is an instance which cannot be processed
                String objectDescription = "";
                String objectType = "";
                String objectName = "";
                String objectRevision = "";
                String objectTitle = "";
                // An id left pending always comes from the pwMap keys, since ids added through
                // children are stored as true.
                BusinessObjectWithSelect pwbos = pwMap.get(instance);
                if (pwbos != null) {
                    objectType = pwbos.getSelectData("type");
                    objectName = pwbos.getSelectData("name");
                    objectRevision = pwbos.getSelectData("revision");
                    objectTitle = pwbos.getSelectData("attribute[PLMEntity.V_Name]");
                    objectDescription = objectType + " " + objectName + " " + objectRevision;
                    System.out.println(context.getCEStamp() + " prepareLifecycleOperation error notsupported3dpart on object: " + objectDescription + " (" + objectTitle + "), id: " + instance);
                }

                // set up the return
                JsonObjectBuilder jsonErrorBuilder = Json.createObjectBuilder();
                jsonErrorBuilder.add("status", "failure");
                JsonArrayBuilder reportErrorArrayBuilder = Json.createArrayBuilder();
                JsonObjectBuilder reportErrorArrayObjectJsonObjectBuilder = Json.createObjectBuilder();

                // The localized command label is substituted into the template as its single
                // argument, using the context locale.
                String errorTemplate = NLSHelper.getNLSStringS("lifecycle.command.notsupported3dpart", context);
                String commandLabel = NLSHelper.getNLSStringS("lifecycle.command.newBranch", context);
                String error = MessageUtil.substituteMessageArgs(context, errorTemplate, new Object[] {
                        commandLabel },
                        MessageUtil.getLocale(context));

                reportErrorArrayObjectJsonObjectBuilder.add("message", error);

                JsonObjectBuilder objectJsonObjectBuilder = Json.createObjectBuilder();
                objectJsonObjectBuilder.add("type", objectType);
                objectJsonObjectBuilder.add("name", objectName);
                objectJsonObjectBuilder.add("revision", objectRevision);
                // The report's object entry carries the failing id under "objectId", whatever key
                // the input used.
                objectJsonObjectBuilder.add("objectId", instance);
                objectJsonObjectBuilder.add("title", objectTitle);

                JsonArrayBuilder objectArrayBuilder = Json.createArrayBuilder();
                objectArrayBuilder.add(objectJsonObjectBuilder);
                reportErrorArrayObjectJsonObjectBuilder.add("objects", objectArrayBuilder);

                reportErrorArrayBuilder.add(reportErrorArrayObjectJsonObjectBuilder);
                jsonErrorBuilder.add("report", reportErrorArrayBuilder);

                JsonObject jsonError = jsonErrorBuilder.build();
                _logger.info("{} prepareLifecycleOperationCompleteSel returning {}", context.getCEStamp(), jsonError.toString());
                // Returns at the first pending id found. processStatus is a HashMap, so when
                // several ids are pending, which one is reported is not defined.
                return jsonError;
            }
        }

        int newPidListSize = pidListWithChildren.size();
        // isTraceEnabled is part of the loop condition, so nothing is iterated when tracing is
        // off. With 2 inputs and 3 added children, indices 2 to 4 are logged.
        for (int i = oldPidSize; ((_logger.isTraceEnabled()) && (i < newPidListSize)); i++) {
            _logger.trace(lOGGERMARKER, "NewBranch getRepChildrenImpl has added {}", pidListWithChildren.get(i));
        }

        // Now let's compute the results
        JsonArrayBuilder jsonResultArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder jsonReportArrayBuilder = Json.createArrayBuilder();

        // 2- Generation of the return Array
        // ===================================
        status = "failure";
        // Inputs are echoed with all their fields. Added children get only an id field plus the
        // computed ones.
        for (String myPid : pidListWithChildren) {
            JsonObjectBuilder objectJsonObjectBuilder = Json.createObjectBuilder();
            if (myFamilyMap.containsKey(myPid)) {
                JsonObject inputObject = myFamilyMap.get(myPid);
                // Input fields are copied unchanged. Adding "visible" afterwards replaces any
                // "visible" value the caller sent, as JsonObjectBuilder.add overwrites an existing
                // name.
                inputObject.forEach(
                        objectJsonObjectBuilder::add);
            } else {
                // out of data results, we built the element
                if (myPid.startsWith("cid:")) {
                    objectJsonObjectBuilder.add("objectId", myPid);
                } else {
                    objectJsonObjectBuilder.add("physicalid", myPid);
                }
            }

            // now add the result
            boolean myVisibility = false;
            if (visibility.containsKey(myPid)) {
                myVisibility = visibility.get(myPid);
            }
            // Every element in the output carries "visible".
            objectJsonObjectBuilder.add("visible", myVisibility);

            if (parentMap.containsKey(myPid)) {
                objectJsonObjectBuilder.add("parentid", parentMap.get(myPid));
            }

            jsonResultArrayBuilder.add(objectJsonObjectBuilder);
        }

        JsonArray jsonResultArray = jsonResultArrayBuilder.build();
        // "success" only means at least one element was returned. An empty or missing "data" array
        // gives "failure" with empty results.
        if (jsonResultArray.size() > 0) {
            status = "success";
        }

        // 1- Generation of the main header
        // ===================================
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        jsonObjBuilder.add("status", status);
        jsonObjBuilder.add("results", jsonResultArray);
        // The report stays empty on this path; errors use the early return above instead.
        jsonObjBuilder.add("report", jsonReportArrayBuilder);

        // 3- Trace the return string
        // ===========================
        jsonOut = jsonObjBuilder.build();

        _logger.exit(context.getCEStamp() + " prepareLifecycleOperationCompleteSel");
        return jsonOut;
    }

    /**
     * Determine whether creation of branches and new majors for a given objects is possible.
     * 
     * @param context
     * @param commandType : Command ID for which the object availability is computed.
     * @param jsonIn : rest input JSON
     * @return a Json Object with the object ids, with the extra attributes for each id, 'EvolutionAvailability' and 'NewMajorRevisionAvailability'
     *         when the type defines them.
     * @throws Exception
     */
    public JsonObject prepareNewBranchCheckAvailability(matrix.db.Context context, String commandType, JsonObject jsonIn)
            throws Exception {
        _logger.entry("{} prepareNewBranchCheckAvailability for {}", context.getCEStamp(), commandType);

        // The input is parsed as in prepareLifecycleOperationCompleteSel, with the same id rule
        // and the same duplicate behaviour.
        JsonObject jsonOut = null;
        String status = "failure";
        HashMap<String, JsonObject> myFamilyMap = new HashMap<String, JsonObject>();
        StringList pidList = new StringList();

        // analyze the input JSON
        // ===========================
        if (jsonIn == null) {
            // no error at definition time
        } else {
            if (jsonIn.containsKey("data")) {
                // new rest format
                JsonArray dataModels = jsonIn.getJsonArray("data");
                if (dataModels != null) {
                    for (int i = 0; i < dataModels.size(); i++) {
                        JsonObject dataModel = dataModels.getJsonObject(i);
                        if (dataModel != null) {
                            String id = "";
                            // First method: one value named physical id
                            if (dataModel.containsKey("physicalid")) {
                                id = dataModel.getString("physicalid");
                            }
                            // New methode : use id to allow both
                            if (dataModel.containsKey("objectId")) {
                                id = dataModel.getString("objectId");
                            }
                            myFamilyMap.put(id, dataModel);
                            pidList.add(id);
                        }
                    }
                }
            }

        } // end if else on jsonIn
        // The expression's boolean result is returned unchanged as the top-level
        // "NewRevisionFromOldRevisionAllowed" flag.
        boolean isExpressionValueTrue = LifecycleServices.getExpressionValue(context, PropertyUtil.getSchemaProperty(context, "expression_EnableNewRevisionAuthoringCommands"), true);

        StringList typeSelectList = new StringList();
        typeSelectList.add("type");
        // One batch query that fetches the type of every input id, keyed by physicalid.
        Map<String, BusinessObjectWithSelect> pwMap = LifecycleServices.getSelectBusObjectData(context, pidList, typeSelectList, "physicalid");
        // Now let's compute the results
        IPLMDictionaryPublicItf iPLMDico = (new IPLMDictionaryPublicFactory()).getDictionary();

        _logger.trace(lOGGERMARKER, "{} prepareNewBranchCheckAvailability: generating results", context.getCEStamp());

        // Reference to psn : EvolutionAvailability & NewMajorRevisionAvailability
        JsonArrayBuilder jsonResultArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder jsonReportArrayBuilder = Json.createArrayBuilder();

        // 2- Generation of the return Array
        // ===================================
        status = "failure";

        // Results follow pidList order, so they match the input order, duplicates included.
        for (Object obj : pidList) {
            String myPid = (String) obj;
            JsonObjectBuilder objectJsonObjectBuilder = Json.createObjectBuilder();
            if (myFamilyMap.containsKey(myPid)) {
                JsonObject inputObject = myFamilyMap.get(myPid);
                inputObject.forEach(
                        objectJsonObjectBuilder::add);
            } else {
                // out of data results, we built the element
                if (myPid.startsWith("cid:")) {
                    objectJsonObjectBuilder.add("objectId", myPid);
                } else {
                    objectJsonObjectBuilder.add("physicalid", myPid);
                }
            }

            // now add the result
            String currentObjectType = pwMap.get(myPid).getSelectData("type");
            // get the object Java business class
            IPLMDictionaryPublicClassItf aPLMClass = iPLMDico.getClass(context, currentObjectType);

            if (null != aPLMClass) {
                // get the evolution availability
                String evoAvailStringValue = aPLMClass.getPropertyValue(context, "IPML.EvolutionAvailability", true);
                if (null == evoAvailStringValue)
                    evoAvailStringValue = aPLMClass.getPropertyValue(context, "EvolutionAvailability", true);
                if (null != evoAvailStringValue) {
                    objectJsonObjectBuilder.add("EvolutionAvailability", evoAvailStringValue);
                } else {
                    // Warning, but not an exception (it would kill the whole request).
                    if (commandType.equals("NewBranch"))
                        _logger.warn(lOGGERMARKER, "NewBranch / obj " + myPid + " of type " + currentObjectType + " is not an EvolutionAvailability object");
                }
                // get major evolution availability
                String majorAvailStringValue = aPLMClass.getPropertyValue(context, "IPML.NewMajorRevisionAvailability", true);
                // The same two-step lookup as for EvolutionAvailability, applied to the
                // major-revision property.
                if (null == majorAvailStringValue)
                    majorAvailStringValue = aPLMClass.getPropertyValue(context, "NewMajorRevisionAvailability", true);
                if (null != majorAvailStringValue) {
                    objectJsonObjectBuilder.add("NewMajorRevisionAvailability", majorAvailStringValue);
                } else {
                    // Warning, but not an exception (it would kill the whole request).
                    if (commandType.equals("Revise"))
                        _logger.warn(lOGGERMARKER, "obj " + myPid + " of type " + currentObjectType + " is not an NewMajorRevisionAvailability object");
                }
            }
            // Added whether or not any availability property was found.
            jsonResultArrayBuilder.add(objectJsonObjectBuilder);
        }

        JsonArray jsonResultArray = jsonResultArrayBuilder.build();
        if (jsonResultArray.size() > 0) {
            status = "success";
        }

        // 1- Generation of the main header
        // ===================================
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        jsonObjBuilder.add("status", status);
        jsonObjBuilder.add("results", jsonResultArray);
        // A single flag for the whole request, not one per object.
        jsonObjBuilder.add("NewRevisionFromOldRevisionAllowed", isExpressionValueTrue);
        jsonObjBuilder.add("report", jsonReportArrayBuilder);

        // 3- Trace the return string
        // ===========================
        jsonOut = jsonObjBuilder.build();

        _logger.exit(context.getCEStamp() + " prepareNewBranchCheckAvailability");
        return jsonOut;
    }

    /**
     * computes the list of attributes that can be displayed for a family of objects and types of object involved in a command.
     * 
     * @param context
     * @param clientLanguage base URL of the 3DSpace server, used to build the thumbnail URLs
     * @param jsonIn : rest input JSON
     * @return a Json Object string which describe the unioin of all properties.
     * @throws Exception
     */
    public JsonObject prepareAttributesList(matrix.db.Context context, String clientLanguage, JsonObject jsonIn)
            throws Exception {
        _logger.entry("{} prepareAttributesList for NewBranch", context.getCEStamp());

        JsonObject jsonOut = null;
        String status = "failure";
        HashMap<String, JsonObject> dataModelsHashMap = new HashMap<String, JsonObject>();
        StringList pidList = new StringList();
        // Starts with the caller's requested selectables; the fixed ones are appended after them.
        StringList selectList = new StringList();

        // analyze the input JSON
        // ===========================
        if (jsonIn == null) {
            // no error at definition time
        } else {
            // Each entry of "attributes" must be a JSON string, since getString is used to read
            // it.
            if (jsonIn.containsKey("attributes")) {
                JsonArray selectables = jsonIn.getJsonArray("attributes");
                if (selectables != null) {
                    // build the list of requested selectables
                    for (int i = 0; i < selectables.size(); i++) {
                        String selectable = selectables.getString(i);
                        selectList.add(selectable);
                    }
                }
            }
            // Same id rule as the other preparation workers: "objectId" overrides "physicalid",
            // and a missing key gives "".
            if (jsonIn.containsKey("data")) {
                // new rest format
                JsonArray dataModels = jsonIn.getJsonArray("data");
                if (dataModels != null) {
                    for (int i = 0; i < dataModels.size(); i++) {
                        JsonObject dataModel = dataModels.getJsonObject(i);
                        if (dataModel != null) {
                            String id = "";
                            // Backward compatibility: one value named physical id
                            if (dataModel.containsKey("physicalid")) {
                                id = dataModel.getString("physicalid");
                            }
                            // New methode : use id to allow to have cid: and pid:
                            if (dataModel.containsKey("objectId")) {
                                id = dataModel.getString("objectId");
                            }
                            dataModelsHashMap.put(id, dataModel);
                            pidList.add(id);
                        }
                    }
                }
            }
        } // end if else on jsonIn
        // Always requested, whatever the caller asked for. "current" and "branch.current" are not
        // in this list, so they reach the state lookup below only when the caller requested them.
        selectList.add("policy");
        selectList.add("type");
        selectList.add("type.kindof[VPMReference]");
        selectList.add("name");
        selectList.add("revision");
        selectList.add("contenturl");
        selectList.add("branch");
        selectList.add("branch.policy");
        selectList.add("attribute[PLMEntity.V_usage]");
        selectList.add("attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]");

        // Thumbnails are produced only when "imageUrl" was requested and the base URL is
        // non-empty.
        boolean clientLanguageFound = (null != clientLanguage) && (clientLanguage.length() > 0);
        boolean needImageUrl = selectList.contains("imageUrl") && clientLanguageFound;
        if (needImageUrl) {
            // "imageUrl" is removed before the query, so it is not sent to getAttributes; it is
            // computed from the icons below instead.
            selectList.remove("imageUrl");
        }

        // Per object, an ordered list of (selectable, value) pairs keyed by id; the image pass
        // below appends to these lists.
        Map<String, List<Pair>> resultsMap = LifecycleAttributes.getAttributes(context, pidList, selectList);

        // Makes compute thumbal icons
        if (needImageUrl) {
            // Icon keys mapped to wrappers that carry the object type, built in a first pass so
            // that getIcons is called once for all objects.
            Map<String, ObjectWrapperAbstract> objectsMap = new HashMap<>();
            resultsMap.values().forEach(objectInfoPairs -> {
                String currentPid = null;
                String currentType = null;
                String currentContenturl = null;
                String currentBranch = null;
                // When a name occurs more than once in the pairs, the last value wins.
                for (Pair aPair : objectInfoPairs) {
                    if (((String) aPair.first).equals("physicalid")) {
                        currentPid = (String) aPair.second;
                    }
                    if (((String) aPair.first).equals("type")) {
                        currentType = (String) aPair.second;
                    }
                    if (((String) aPair.first).equals("contenturl")) {
                        currentContenturl = (String) aPair.second;
                    }
                    if (((String) aPair.first).equals("branch")) {
                        currentBranch = (String) aPair.second;
                    }
                }
                // when a branch and a contenturl are set, the icon key is built from them
                if ((currentBranch != null) && (!currentBranch.isEmpty()) && (currentContenturl != null)
                        && (!currentContenturl.isEmpty())) {
                    // With a non-empty branch and contenturl, the key becomes contenturl + "/" +
                    // branch; for example "u" and "b" give "u/b". Otherwise the physicalid is the
                    // key.
                    currentPid = currentContenturl + "/" + currentBranch;
                }
                objectsMap.put(currentPid, new NBThumbnailInfo(currentType));
            });
            // One batch call returns small icons for all the collected keys.
            Map<String, Icon> thumbalsMap = ENOResourcesServices.getIcons(context, objectsMap,
                    ENONavUtils.ElementType.BUSINESSOBJECT,
                    ENOResourcesServices.IconSizeBase.SMALL);
            // The second pass rebuilds exactly the same key for each object so it can find that
            // object's icon.
            resultsMap.values().forEach(objectInfoPairs -> {
                String currentPid = null;
                String currentContenturl = null;
                String currentBranch = null;
                for (Pair aPair : objectInfoPairs) {
                    if (((String) aPair.first).equals("physicalid")) {
                        currentPid = (String) aPair.second;
                    }
                    if (((String) aPair.first).equals("contenturl")) {
                        currentContenturl = (String) aPair.second;
                    }
                    if (((String) aPair.first).equals("branch")) {
                        currentBranch = (String) aPair.second;
                    }
                }
                // when a branch and a contenturl are set, the icon key is built from them
                if ((currentBranch != null) && (!currentBranch.isEmpty()) && (currentContenturl != null)
                        && (!currentContenturl.isEmpty())) {
                    currentPid = currentContenturl + "/" + currentBranch;
                }
                // getIcons must return an entry for every key collected in the first pass. The
                // result of this lookup is used without a null check.
                Icon currentIcon = thumbalsMap.get(currentPid);
                String thumbalUrl = currentIcon.getSmallUrl(clientLanguage);
                // Appending to the list held in resultsMap makes the merge loop below emit
                // "imageUrl" like any other attribute.
                objectInfoPairs.add(new Pair("imageUrl", thumbalUrl));
            });
        }

        _logger.trace(lOGGERMARKER, "{} prepareLifecycleOperation: merging results", context.getCEStamp());

        JsonArrayBuilder jsonResultArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder jsonReportArrayBuilder = Json.createArrayBuilder();

        // 2- Generation of the return Array
        // ===================================
        status = "failure";

        // Output follows input order; for each object the input fields come first and the queried
        // pairs are added after them.
        for (Object obj : pidList) {
            String myPid = (String) obj;
            JsonObjectBuilder objectJsonObjectBuilder = Json.createObjectBuilder();
            if (dataModelsHashMap.containsKey(myPid)) {
                JsonObject inputObject = dataModelsHashMap.get(myPid);
                inputObject.forEach(
                        objectJsonObjectBuilder::add);
            } else {
                // out of data results
                if (myPid.startsWith("cid:")) {
                    objectJsonObjectBuilder.add("objectId", myPid);
                } else {
                    objectJsonObjectBuilder.add("physicalid", myPid);
                }
            }
            // An id the query returned nothing for keeps only its echoed input fields, without
            // displayType or currentFullName.
            List<Pair> results = resultsMap.get(myPid);

            if (results != null) {
                // aggregation of results
                String current = "";
                String policy = "";
                String type = "";
                String displayType;
                String currentFullName;
                String bPolicy = "";
                String bCurrent = "";

                for (Pair oneResult : results) {

                    if (((String) oneResult.first).equals("policy")) {
                        policy = (String) oneResult.second;
                    }
                    if (((String) oneResult.first).equals("branch.policy")) {
                        bPolicy = (String) oneResult.second;
                    }
                    if (((String) oneResult.first).equals("type")) {
                        type = (String) oneResult.second;
                    }
                    // Present only when the caller listed "current" among the requested
                    // attributes.
                    if (((String) oneResult.first).equals("current")) {
                        current = (String) oneResult.second;
                    }
                    if (((String) oneResult.first).equals("branch.current")) {
                        bCurrent = (String) oneResult.second;
                    }

                    // Every pair is written as a string field. A pair whose name matches an input
                    // field replaces that field, because later adds overwrite.
                    objectJsonObjectBuilder.add((String) oneResult.first, (String) oneResult.second);
                }

                // branch policy and state take precedence when present
                if ((null != bPolicy) && (!bPolicy.isEmpty())) {
                    policy = bPolicy;
                }

                if ((null != bCurrent) && (!bCurrent.isEmpty())) {
                    current = bCurrent;
                }

                // The type and state labels are localized with the context locale, which the
                // endpoint set from the request.
                displayType = EnoviaResourceBundle.getTypeI18NString(context, type, context.getLocale().toString());
                currentFullName = EnoviaResourceBundle.getStateI18NString(context, policy, current, context.getLocale().toString());
                objectJsonObjectBuilder.add("displayType", displayType);
                objectJsonObjectBuilder.add("currentFullName", currentFullName);
            }

            // feed the output structure with the results
            // which is the series of data (key, value) added in the results

            jsonResultArrayBuilder.add(objectJsonObjectBuilder);
        }
        JsonArray jsonResultArray = jsonResultArrayBuilder.build();
        // "success" only means that at least one input element was returned.
        if (jsonResultArray.size() > 0) {
            status = "success";
        }

        // 1- Generation of the main header
        // ===================================
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        jsonObjBuilder.add("status", status);
        jsonObjBuilder.add("results", jsonResultArray);
        jsonObjBuilder.add("report", jsonReportArrayBuilder);

        // 3- Return the string
        // ===========================
        jsonOut = jsonObjBuilder.build();

        _logger.exit(context.getCEStamp() + " prepareLifecycleOperation");
        return jsonOut;
    }

    /**
     * Returns, for each input object, the attribute mask to fill for the command.
     * 
     * @param context
     * @param commandType : Command ID used as form id of the mask.
     * @param jsonIn : rest input JSON
     * @return a Json Object string which describe the mask intersection to enter for the command.
     * @throws Exception
     */
    public JsonObject prepareNewBranchMaskAttributes(matrix.db.Context context, String commandType, JsonObject jsonIn)
            throws Exception {
        _logger.entry("{} prepareNewBranchMaskAttributes for {}", context.getCEStamp(), commandType);

        JsonObject jsonOut = null;
        String status = "failure";
        HashMap<String, JsonObject> dataModelsHashMap = new HashMap<String, JsonObject>();
        StringList pidList = new StringList();
        // Despite its name, typeList is filled below with the input ids in input order. Results
        // are matched to it by index, and the two maps are keyed by these ids.
        List<String> typeList = new ArrayList<String>();
        StringList selectList = new StringList();

        // analyze the input JSON
        // ===========================
        if (jsonIn == null) {
            // no error at definition time
        } else {
            if (jsonIn.containsKey("data")) {
                // new rest format
                JsonArray dataModels = jsonIn.getJsonArray("data");
                if (dataModels != null) {
                    for (int i = 0; i < dataModels.size(); i++) {
                        JsonObject dataModel = dataModels.getJsonObject(i);
                        if (dataModel != null) {
                            String id = "";
                            // Backward compatibility: one value named physical id
                            if (dataModel.containsKey("physicalid")) {
                                id = dataModel.getString("physicalid");
                            }
                            // New methode : use id to allow to have cid: and pid:
                            if (dataModel.containsKey("objectId")) {
                                id = dataModel.getString("objectId");
                            }
                            dataModelsHashMap.put(id, dataModel);
                            pidList.add(id);
                        }
                    }
                }
            }

        } // end if else on jsonIn
        for (int z = 0; z < pidList.size(); z++) {
            typeList.add((String) pidList.get(z));
        }
        // Only the type is queried, for the mask registration loop.
        selectList.add("type");

        // preprocess
        Map<String, List<Pair>> resultsMap = LifecycleAttributes.getAttributes(context, pidList, selectList);

        // result map
        Map<String, Hashtable<String, JsonObject>> fillDataPerObject = new Hashtable<>();
        Map<String, JsonObject> computedLabel = new Hashtable<>();

        // Query the server for the conf mask (1 query per type)
        _logger.info(lOGGERMARKER, "{} prepareLifecycleOperation: preparing mask options", context.getCEStamp());
        // The form for commandType is registered once per distinct object type, as the following
        // log line says.
        ENOMaskDefinition maskDefinition = new ENOMaskDefinition(context);

        // addedTypeMap holds each type that has already been registered. After a type's first
        // registration, break leaves that object's pair list.
        HashMap<String, Boolean> addedTypeMap = new HashMap<>();
        for (List<Pair> results : resultsMap.values()) {
            if (results != null) {
                for (Pair currentPair : results) {
                    if (((String) currentPair.first).equals("type")) {
                        String currentType = (String) currentPair.second;
                        if (!addedTypeMap.containsKey(currentType)) {
                            _logger.trace(lOGGERMARKER, "{} preparing mask options for {}", context.getCEStamp(),
                                    currentType);
                            // Registered with commandType as the command key, a null third
                            // argument and mask options built from false.
                            maskDefinition.addDescription(context, currentType, commandType,
                                    null, new ENOMaskOptions(
                                            false));
                            addedTypeMap.put(currentType, new Boolean(true));
                            _logger.trace(lOGGERMARKER, "{} done for mask options      {}", context.getCEStamp(),
                                    currentType);
                            break;
                        }
                    }
                }
            }
        }

        // Get Attributes To Display
        _logger.info(lOGGERMARKER, "{} prepareLifecycleOperation: getAttributesToDisplay", context.getCEStamp());
        // Passed empty; only typeList and the options describe what to read.
        ArrayList oneLifecycle = new ArrayList<>();
        ArrayList lifecycle = new ArrayList<>();

        // Attributes are read for the form named after commandType, without custom attributes.
        ReadAttributesOptions options = new ReadAttributesOptions();
        options.setFormId(commandType);
        options.setOmitCustomAttributes(true);
        // first get attribute to display
        JsonObjectMaker res = ENOAttributesGenerator.getAttributesToDisplay(context,
                oneLifecycle, lifecycle, typeList, options, false);
        // The generator's result is serialized and parsed back into a javax.json object so its
        // arrays can be read.
        JsonReader ajJsonReader = Json.createReader(new StringReader(res.toString()));
        JsonObject attributesAvailabilityJSON = ajJsonReader.readObject();
        ajJsonReader.close();

        JsonArray results = attributesAvailabilityJSON.getJsonArray("results");
        // Result i belongs to id i, and the loop stops at the shorter list. With 3 ids and 2
        // results, the third id gets neither a mask nor a label.
        for (int index = 0; index < results.size() && index < typeList.size(); index++) {
            JsonObject item = results.getJsonObject(index);
            String objectType = typeList.get(index);
            {
                // The optional computed label is kept per id and echoed as "computedLabel".
                if (item.containsKey("computed")) {
                    JsonObject computed = item.getJsonObject("computed");
                    if (computed.containsKey("label")) {
                        computedLabel.put(objectType, computed.getJsonObject("label"));
                    }
                }
                // Masks for one object, keyed by selectable, so a selectable appears only once.
                Hashtable<String, JsonObject> maskValues = new Hashtable<>();
                fillDataPerObject.put(objectType, maskValues);

                JsonArray itemData = item.getJsonArray("data");
                for (int di = 0; di < itemData.size(); di++) {
                    JsonObject data = itemData.getJsonObject(di);

                    // An entry is skipped when deploymentExtension is true or extension is a
                    // non-empty string. An entry with extension "" and no deploymentExtension is
                    // kept.
                    boolean isExtensionInfo = false;
                    if (data.containsKey("deploymentExtension")) {
                        isExtensionInfo |= data.getBoolean("deploymentExtension");
                    }
                    if (data.containsKey("extension")) {
                        isExtensionInfo |= data.getString("extension").length() > 0;
                    }
                    if (!isExtensionInfo) {
                        maskValues.put(data.getString("selectable"), data);
                    }
                }

                // basicData entries are not filtered. Because they are added after data, they
                // replace a data entry with the same selectable.
                JsonArray basicData = item.getJsonArray("basicData");
                for (int di = 0; di < basicData.size(); di++) {
                    JsonObject data = basicData.getJsonObject(di);
                    maskValues.put(data.getString("selectable"), data);
                }
            }
        }

        // Now let's compute the results
        _logger.trace(lOGGERMARKER, "{} prepareNewBranchMaskAttributes: merging results", context.getCEStamp());

        JsonArrayBuilder jsonResultArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder jsonReportArrayBuilder = Json.createArrayBuilder();
        // 2- Generation of the return Array
        // ===================================
        status = "failure";
        for (Object obj : pidList) {
            String myPid = (String) obj;
            JsonObjectBuilder objectJsonObjectBuilder = Json.createObjectBuilder();
            if (dataModelsHashMap.containsKey(myPid)) {
                JsonObject inputObject = dataModelsHashMap.get(myPid);
                inputObject.forEach(
                        objectJsonObjectBuilder::add);
            } else {
                // out of data results
                if (myPid.startsWith("cid:")) {
                    objectJsonObjectBuilder.add("objectId", myPid);
                } else {
                    objectJsonObjectBuilder.add("physicalid", myPid);
                }
            }

            // Masks are emitted in Hashtable enumeration order, which does not follow the order of
            // the generator's arrays.
            if (fillDataPerObject.containsKey(myPid)) {
                Hashtable<String, JsonObject> myDataModel = fillDataPerObject.get(myPid);
                int attribmaskCounter = 0;
                JsonArrayBuilder attributesArrayBuilder = Json.createArrayBuilder();
                for (Enumeration<String> nls = myDataModel.keys(); nls.hasMoreElements();) {
                    attribmaskCounter++;
                    JsonObject data = myDataModel.get(nls.nextElement());
                    attributesArrayBuilder.add(data);
                }
                // An object with no mask entries gets no "attributes_mask" key at all.
                if (attribmaskCounter > 0) {
                    objectJsonObjectBuilder.add("attributes_mask", attributesArrayBuilder);
                }
            }
            if (computedLabel.containsKey(myPid)) {
                objectJsonObjectBuilder.add("computedLabel", computedLabel.get(myPid));
            }
            jsonResultArrayBuilder.add(objectJsonObjectBuilder);
        }

        JsonArray jsonResultArray = jsonResultArrayBuilder.build();
        if (jsonResultArray.size() > 0) {
            status = "success";
        }
        // 1- Generation of the main header
        // ===================================
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        jsonObjBuilder.add("status", status);
        jsonObjBuilder.add("results", jsonResultArray);
        jsonObjBuilder.add("report", jsonReportArrayBuilder);

        // 3- Return the string
        // ===========================
        jsonOut = jsonObjBuilder.build();

        _logger.exit(context.getCEStamp() + " prepareNewBranchMaskAttributes");
        return jsonOut;
    }

    /**
     * Execute newBranch for a list of business objects, in basic mode (intent and prefix)
     * or in advanced mode, and optionally attach the results to a folder.
     * 
     * @param context
     * @param jsonIn
     * @return
     */
    public JsonObject newBranchOperation(matrix.db.Context context, JsonObject jsonIn) throws Exception {
        _logger.entry("newBranchOperation");

        // for RE-USABLE Objects
        boolean checkReusable = true;
        boolean rootsAreProvided = true;
        // jsonIn is read here before the null checks below, so callers must pass a non-null
        // object.
        if (jsonIn.containsKey("checkReusable")) {
            checkReusable = jsonIn.getBoolean("checkReusable");
        }


        // analyze the input JSON
        // ===========================
        HashMap<String, JsonObject> map = new HashMap<>();
        StringList pidList = new StringList();
        Map<String, String> rootsMap = new HashMap<>();
        if (jsonIn != null) {
            if (jsonIn.containsKey("data")) {
                JsonArray dataModels = jsonIn.getJsonArray("data");
                if (dataModels != null) {
                    for (int i = 0; i < dataModels.size(); i++) {
                        JsonObject dataModel = dataModels.getJsonObject(i);
                        if (dataModel != null) {
                            // Each element needs a string "physicalid" here; this worker has no
                            // "objectId" fallback.
                            String id = dataModel.getString("physicalid");
                            String rid = null;
                            if (dataModel.containsKey("rootid")) {
                                rid = dataModel.getString("rootid");
                            }
                            map.put(id, dataModel);
                            pidList.add(id);
                            // A single element without "rootid" is enough to make all roots be
                            // computed instead of taken from the request.
                            if (rid != null) {
                                rootsMap.put(id, rid);
                            } else {
                                rootsMap.put(id, null);
                                rootsAreProvided = false;
                            }
                        }
                    }
                }
            }
        }

        // Ids that the execution must treat as shared. The set is filled only when checkReusable
        // is true and at least one reusable object exists.
        Set<String> sharedObjects = new HashSet<>();
        boolean isThereSharedObjects = false;

        if (checkReusable) {
            // we run all the BLs and after we compute the roots
            BusinessLogicForResuableObjects bl4ro = new BusinessLogicForResuableObjects(context);
            String[] oids = (String[]) pidList.toArray(new String[pidList.size()]);
            Set<String> reusableObjIds = new HashSet<>();
            bl4ro.hasOpeningForReusableObjects(context, oids, reusableObjIds);
            if (!reusableObjIds.isEmpty()) {
                // we need to compute the roots for reusable objects
                Map<String, String> reusableObjRoots = new HashMap<>();
                // When roots were supplied, reusableObjRoots stays empty and rootsMap is used
                // exactly as sent.
                if (!rootsAreProvided) {
                    // we don't use the provided roots, we must compute them all
                    _logger.info(lOGGERMARKER, "computing roots before execution of PLMAuthoringDefaultPropagationScope BLs");
                    bl4ro.computeRootsForReusableObjects(context, oids, rootsMap, reusableObjRoots);
                }
                _logger.info(lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)", pidList.size());
                Map<String, Boolean> blValidationResults = new HashMap<>();
                // A validation value of false marks the id as shared; true leaves it out of the
                // set.
                bl4ro.runValidationForReusableObjects(context, rootsMap, "NewEvolution", blValidationResults);

                // we detect the shared ones and loaded objects by the script
                for (Map.Entry<String, Boolean> row : blValidationResults.entrySet()) {
                        if (!row.getValue()) {
                            sharedObjects.add(row.getKey());
                        }
                    }
                // completing the sharedObjects with the subtree
                sharedObjects = BusinessLogicForResuableObjects.completeSubTreeWithReusableObjects(context, sharedObjects, reusableObjRoots);
                }
            // Remembered for the warning that is added after a successful run.
            if (sharedObjects.size() > 0) {
                isThereSharedObjects = true;
            }
            _logger.info(lOGGERMARKER, "execution of PLMAuthoringDefaultPropagationScope BLs returned {} shared objects", sharedObjects.size());
            }


        String status = "failure";


        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        JsonArrayBuilder jsonResultArrayBuilder = Json.createArrayBuilder();
        JsonArrayBuilder jsonReportArrayBuilder = Json.createArrayBuilder();

        // 1- Execute the new branch

        if (jsonIn != null) {
            LifecycleServices_NewBranch_NLR lc_nlr = new LifecycleServices_NewBranch_NLR();
            // keep the input objects which have a physicalid
            List<JsonObject> firstObjectToNewBranchList = new ArrayList<>();
            JsonArray jsonArray = jsonIn.getJsonArray("data");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject obj = jsonArray.getJsonObject(i);
                if (obj.containsKey("physicalid"))
                    firstObjectToNewBranchList.add(obj);
            }

            JsonObject aLCRes;
            String intent = "";
            boolean advancedSrc = false;
            String prefix = null;
            String targetFolderId = null;
            boolean newbranchInitBLCalled = false;

            // Defaults: intent "", prefix null, no folder, and initialization business logic not
            // yet called.
            if (jsonIn.containsKey("intent") && (!jsonIn.isNull("intent"))) {
                intent = jsonIn.getString("intent");
            }

            // Only the presence of a non-null value is tested; the value itself is not read.
            if (jsonIn.containsKey("usingAdvanced") && (!jsonIn.isNull("usingAdvanced"))) {
                advancedSrc = true;
            }

            if (jsonIn.containsKey("prefix") && (!jsonIn.isNull("prefix"))) {
                prefix = (String) jsonIn.getString("prefix");
            }

            // When present, "folderid" must be a JSON string. An empty string counts as no folder
            // below.
            if (jsonIn.containsKey("folderid")) {
                targetFolderId = jsonIn.getString("folderid");
            }

            if (jsonIn.containsKey("initBL_already_called")) {
                newbranchInitBLCalled = jsonIn.getBoolean("initBL_already_called");
            }


            // Advanced mode does not receive the intent or the prefix; both modes get the shared
            // set and the init flag.
            if (advancedSrc) {
                aLCRes = lc_nlr.executeAdvancedNewBranch(context, firstObjectToNewBranchList, newbranchInitBLCalled, sharedObjects);
            } else {
                aLCRes = lc_nlr.executeBasicNewBranch(context, intent, prefix, firstObjectToNewBranchList, newbranchInitBLCalled, sharedObjects);
            }
            JsonArray lifeCycleUpdatedData = null;
            if (aLCRes != null) {
                if (aLCRes.containsKey("status")) {
                    // On failure the executor's report entries are copied, and the results stay
                    // empty.
                    if (aLCRes.getString("status").equals("failure")) {
                        status = "failure";
                        if (aLCRes.containsKey("report")) {
                            JsonArray report = aLCRes.getJsonArray("report");
                            if (report != null) {
                                for (int i = 0; i < report.size(); i++) {
                                    JsonObject aResult = report.getJsonObject(i);
                                    if (aResult != null) {
                                        jsonReportArrayBuilder.add(aResult);
                                    }
                                }
                            }
                        }
                    } else {
                        // Starts as "success" so that the results are kept when no folder is
                        // requested or no results are returned.
                        String attachToFolderStatus = "success";// default otherwise no result is returned
                        if (((targetFolderId != null) && (targetFolderId.length() > 0))) {
                            // call the attach to folder service
                            if (aLCRes.containsKey("results")) {
                                JsonArray results = aLCRes.getJsonArray("results");
                                try {
                                    AttachToFolder atf = new AttachToFolder(context);
                                    atf.Attach(com.lanvebex.lifecycle.services.attachToFolder.Util
                                            .createAttachListFromJsonArray(targetFolderId, results));
                                } catch (AttachToFolderException e) {
                                    attachToFolderStatus = "failure";
                                }
                            }
                        }
                        HashSet<String> treatedObjects = new HashSet<>();
                        List<String> listIn = new ArrayList<>();
                        // First get all physicalid in root of json
                        jsonArray = jsonIn.getJsonArray("data");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject obj = jsonArray.getJsonObject(i);
                            if (obj.containsKey("physicalid"))
                                listIn.add(obj.getString("physicalid"));
                        }
                        // Results are returned only when the attachment did not fail.
                        if (aLCRes.containsKey("results") && (attachToFolderStatus.equalsIgnoreCase("success"))) {
                            JsonArray results = aLCRes.getJsonArray("results");
                            if (results != null) {
                                for (int i = 0; i < results.size(); i++) {
                                    JsonObject aResult = results.getJsonObject(i);
                                    if (aResult != null) {
                                        boolean addLine = false;
                                        if (aResult.containsKey("derivedfromphysicalid")) {
                                            String sourceId = aResult.getString("derivedfromphysicalid");
                                            // A row is kept only if it was derived from one of the
                                            // input physicalids. With inputs A and B and rows
                                            // derived from A, B and C, only the A and B rows are
                                            // returned.
                                            if (listIn.contains(sourceId) && (!treatedObjects.contains(sourceId))) {
                                                addLine = true;
                                            }
                                        }
                                        if (addLine) {
                                            jsonResultArrayBuilder.add(aResult);
                                            // One kept row is enough for "success"; without any
                                            // kept row the status remains "failure".
                                            status = "success";// set at once
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        // A "failure" status rolls back the whole operation, including a branch creation that
        // succeeded but produced no kept row. Any other status commits.
        if ((status.equalsIgnoreCase("failure")) && (context.isTransactionActive())) {
            // we abort the changes made during the new branch operation
            context.abort();
        } else if (context.isTransactionActive()) {
            context.commit();
        }

        // Add warning if there is shared objects
        if ((status.equalsIgnoreCase("success")) && (isThereSharedObjects) ) {
            String warn = NLSHelper.getNLSStringS("lifecycle.command.some_content_is_shared", context);
            jsonReportArrayBuilder.add(Json.createObjectBuilder().add("warning", warn));
        }

        // 1- Generation of the main header
        // ===================================
        jsonObjBuilder.add("status", status);
        // Only the filtered rows go out, so rows for objects other than the direct inputs are
        // dropped.
        jsonObjBuilder.add("results", jsonResultArrayBuilder);
        jsonObjBuilder.add("report", jsonReportArrayBuilder);
        // 3- Trace the return string
        // ===========================
        JsonObject jsonOut = jsonObjBuilder.build();

        _logger.exit("newBranchOperation");
        return jsonOut;
    }

    /**
     * Expands one level of "PLMCoreRepInstance" relationships to "PLMCoreRepReference" objects and
     * appends each once-instantiable child to outChildrenList, with its instance flag at the same
     * index in outInstanceOrReferenceList. Any exception stops the scan and is printed, leaving
     * whatever was already appended.
     */
    public static void getRepChildrenImpl(matrix.db.Context ctx, DomainObject inPart, ArrayList<AggregatedRepChild> outChildrenList, ArrayList<Boolean> outInstanceOrReferenceList) {
        try {
            StringList emptyRelationshipSelects = new StringList();
            // only repInstance selectables are retrieved: the "PLMCoreRepInstance" relations
            // to once instantiable "PLMCoreRepReference" objects are kept.

            StringList sl = new StringList();
            // Both selectables are read back through rel.getSelectData below.
            sl.add("physicalid");
            sl.add("type.kindof[VPMRepInstance]");

            // One level deep; the empty list and sl are passed in the order that getSelectData on
            // the relationships relies on.
            ExpansionWithSelect expansionWithSelect = inPart.expandSelect(ctx, "PLMCoreRepInstance", "PLMCoreRepReference",
                    emptyRelationshipSelects,
                    sl, false, true,
                    (short) 1);
            String motherPid = inPart.getObjectId(ctx);

            for (Iterator itr = expansionWithSelect.getRelationships().iterator(); itr.hasNext();) {
                RelationshipWithSelect rel = (RelationshipWithSelect) itr.next();
                // The child is opened by object id, and its physicalid is then read with a
                // separate getInfo call, one query per child.
                String childOid = ((BusinessObject) rel.getTo()).getObjectId(ctx);
                DomainObject child = new DomainObject(childOid);
                String pid = child.getInfo(ctx, "physicalid");

                // skip the object itself
                if (pid.equalsIgnoreCase(motherPid)) {
                    continue;
                }
                // PLMCoreRepReference.V_isOnceInstantiable
                String attr1 = child.getAttributeValue(ctx, "PLMCoreRepReference.V_isOnceInstantiable");
                // Only the exact value "TRUE" keeps a child; all other children are left out of
                // both output lists.
                if (attr1.equals("TRUE")) {
                    AggregatedRepChild aggregatedElement = new AggregatedRepChild();
                    aggregatedElement.domainObject = child;
                    aggregatedElement.pid = pid;
                    aggregatedElement.type = child.getTypeName();
                    // The relationship's physicalid and type name are kept with the child for
                    // callers that need the link.
                    aggregatedElement.relPid = (String) rel.getSelectData("physicalid");
                    aggregatedElement.relType = (String) rel.getRelationshipType().getName();
                    // The instance flag is true only when the relationship's kind-of select
                    // returns exactly "TRUE".
                    boolean isInstance = "TRUE".equals((String) rel.getSelectData("type.kindof[VPMRepInstance]"));
                    outChildrenList.add(aggregatedElement);
                    outInstanceOrReferenceList.add(new Boolean(isInstance));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
