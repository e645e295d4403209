/*
 * Implements a POST endpoint at /ownership/transfer that moves a batch of objects to a new owner,
 * organization and/or collaborative space. The request runs in stages: initializeContext
 * authenticates, sets the locale and checks CSRF. buildPayloadObject then checks the raw body
 * through validateTransferOwnershipData and CAAWebServicesUtil, and either returns the validated
 * object or one carrying an errorReport. The body is parsed again with jakarta.json to read the
 * transfer targets, and the physicalid of each data entry is passed to updateOwner_CAA, which is
 * loaded by reflection. Per-object statuses from that call are folded into one HTTP status, and
 * every failure stage answers with a JSON body holding errorMessage.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST resource mounted under /ownership; getAuthenticatedContext, used by initializeContext,
 * comes from the RestService base class.
 */
@SuppressWarnings({"restriction", "deprecation"})
@Path("/ownership")
public class TransferCAAWebServices extends RestService
{
    private final static  XLogger       _log       = XLoggerFactory.getXLogger("LifecycleCAAWebservices");
    // Receives only the CPU and elapsed nanosecond differences traced at the start of
    // changeOwnership_CAA.
    private final static  XLogger       _logPerfo       = XLoggerFactory.getXLogger("TransferCAAWebServicesPerfo");

    // Per-object status codes read from each updateOwner_CAA result; 207 is the overall answer
    // when results mix 200 and 400.
    private final static  int                                _SUCCESS                = 200;
    private final static  int                                _PARTIAL_SUCCESS        = 207;
    private final static  int                                _FAILURE                = 400;
    private final static  int                                _ERROR                  = 500;

    private static final  String                             _OWNER                  = "owner";
    private static final  String                             _COLLABSPACE            = "collabspace";;
    private static final  String                             _ORGANIZATION           = "organization";;
    private static final  String                             _STATUSKEY              = "Status";
    private static final  String                             _ERRORREPORTKEY         = "errorReport";
    private static final  String        _TYPE                   = "type";
    private static final  String        _CURRENT                = "current";

    private static final Pattern _physicalOrMatrixId = Pattern.compile("[0-9a-f.]+", Pattern.CASE_INSENSITIVE);
    private static final int _MAX_ID_SIZE = 1000;

    private static final String OWNER = "owner";
    private static final String ORGANIZATION = "organization";
    private static final String COLLAB_SPACE = "collabspace";
    // The only top-level keys buildPayloadObject accepts; any other key makes it report
    // LCERROR400001 before the data entries are examined.
    private final static String[] KEYS = new String[]{"data", OWNER, ORGANIZATION, COLLAB_SPACE};
    private final static Set<String> keySet = new HashSet<>(Arrays.asList(KEYS));

    // Prefix that CAAWebServicesUtil.getErrorMessage combines with an error code to fetch a
    // message in the context locale.
    private static final String NLS_KEY_BASE = "lifecycle.CAATransfer.error.";

    /**
     * Transfer ownerShip WS
     * @param request the HTTP request
     * @param sInputJson the JSON payload
     * @return the transfer results or an error response
     */
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    @Path("/transfer")
    public Response changeOwnership_CAA(@Context HttpServletRequest request, String sInputJson) throws Exception
    {

    	 ThreadMXBean     tmxb;
    	    long             c0;
    	    long             e0;
    	    long             c1;
    	    long             e1;

    	    // The CPU time is read for the current thread only, and both differences are in
    	    // nanoseconds.
    	    tmxb = ManagementFactory.getThreadMXBean( );
    	    c0   = tmxb.getCurrentThreadCpuTime( );
    	    e0   = System.nanoTime( );
    	         Object obj = null;

    	    c1 = tmxb.getCurrentThreadCpuTime( );
    	    e1 = System.nanoTime( );

    	    _logPerfo.trace( "------check type cpu consumption : {}", (c1 - c0) );
    	    _logPerfo.trace( "------check type elapse consumption : {}", (e1 - e0) );
        _log.trace("Entering @POST in transferOwnership with input : {}", sInputJson);

        try {
            //check authentication and context initialisation
            matrix.db.Context iContext = initializeContext(request);

            // On success buildPayloadObject returns the validated object itself, which has no
            // errorReport key; any failure adds that key together with an errorType, from which
            // the error response is built.
            JSONObject jsonPayload = (JSONObject) buildPayloadObject(iContext, sInputJson);
            if(jsonPayload.contains(_ERRORREPORTKEY)) {
                return CAAWebServicesUtil.buildErrorReturnResponse(jsonPayload);
            }


            // Extract data from the input Json String
            JsonObject inputJson = getJsonObjectFromInputString(sInputJson);


            if (null == inputJson) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{  \"errorMessage\": \"Invalid Ids\" }").build();
            }

            // An empty string means that field is not changed. jakarta's getString throws
            // ClassCastException for a non-string value, which the final catch turns into a 500.
            String owner = "";
            String organization = "";
            String collabSpace = "";


            if (!inputJson.containsKey(ORGANIZATION) && !inputJson.containsKey(OWNER) && !inputJson.containsKey(COLLAB_SPACE)) {
            }

            if (inputJson.containsKey(OWNER)) {
                owner = inputJson.getString(OWNER);
            }

            if (inputJson.containsKey(ORGANIZATION)) {
                organization = inputJson.getString(ORGANIZATION);
            }

            if (inputJson.containsKey(COLLAB_SPACE)) {
                collabSpace = inputJson.getString(COLLAB_SPACE);
            }

            // Atleast one of owner, organization or collabSpace must be non-empty
            if (owner.isEmpty() && organization.isEmpty() && collabSpace.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{ \"errorMessage\": \"Empty Transfer Arguments\" }").build();
            }

            //Extracting data from Payload in the form of a List
            JSONArray ids = jsonPayload.getJSONArray("data");
            // Ids are read from the validated payload rather than from inputJson. Each raw entry
            // may carry only id or identifier, so physicalid is expected to be stored in these
            // entries by the validation step, which receives this same object.
            List<String> physicalids = new ArrayList<>();

            for(int index = 0; index < ids.length(); index++) {
                JSONObject jsonid = ids.getJSONObject(index);
                physicalids.add(jsonid.getString("physicalid"));
            }

            int iListSize = physicalids.size();


            // 1000 objects maximum transfer allowed
            if(iListSize > 1000) {
                return  Response.status(Response.Status.BAD_REQUEST).entity("{  \"errorMessage\": \"Only 1000 objects allowed to Transfer\" }").build();
            }


            if (0 == iListSize) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{ \"errorMessage\": \"Empty Transfer Arguments\" }").build();
            }


            JSONObject resultsObject= new JSONObject();

            JSONArray resultsBody =  new JSONArray();

            JSONObject body = new JSONObject();
            JsonBuilderFactory jsonFactory =  Json.createBuilderFactory(null);

            JsonArrayBuilder resultsBodyBuilder = jsonFactory.createArrayBuilder();
            JsonObjectBuilder bodyInnerObject = null;

            JsonObjectBuilder responseObject =  jsonFactory.createObjectBuilder();

            // Flags set to 1 when any result carries that status; they are combined into the
            // overall HTTP status after the loop.
            int HAS_ERROR = 0;
            int HAS_BAD_REQUEST = 0;
            int HAS_OK = 0;

            JsonArray resultsBodyFull;
            try {


                // The implementation class is resolved by name at runtime. A missing class or
                // method, or a signature mismatch, throws from forName or getDeclaredMethod and is
                // answered with 500 by the catch below.
                String className = "com.lanvebex.basicServicesClasses.TOSServiceImplementation";
                String methodName = "updateOwner_CAA";
                // Attributes requested for each object, passed as the last argument to
                // updateOwner_CAA.
                List<String> attList = new ArrayList<>();
                attList.add("physicalid");
                attList.add("type");
                attList.add("current");

                Class<?> clazzInternal = Class.forName(className);
                Method methodInternal =
                        clazzInternal.getDeclaredMethod(methodName, new Class[] { matrix.db.Context.class, List.class, String.class, String.class, String.class, List.class });

                String STATUSKEY = "Status";
                // Call updateOwner_CAA for all ids and collect one result per id
                try {
                    // The target is invoked with a null receiver, so it must be static. The
                    // argument order is context, ids, owner, collabSpace, organization,
                    // attributes, and collabSpace comes before organization. Results are keyed per
                    // object and are read in the map's iteration order, which need not match the
                    // input order.
                    Map<String,JsonObject> res=(Map<String,JsonObject>)methodInternal.invoke(null, iContext, physicalids, owner, collabSpace, organization, attList);

                    Set<String> resKeySet = res.keySet();
                    for (String object: resKeySet) {
                        JsonObject resData=res.get(object);
                
                    // A fresh builder is used for each result; only the fields present in that
                    // result are copied, and absent ones are left out of the output entry.
                    bodyInnerObject = jsonFactory.createObjectBuilder();
                    if (resData.containsKey(OWNER))
                    {
                    	bodyInnerObject.add("owner", resData.getString(OWNER));
                    }
                                        
                    if (resData.containsKey(ORGANIZATION))
                    {
                    	bodyInnerObject.add("organization", resData.getString(ORGANIZATION));
                    }
                                      
                    if (resData.containsKey(COLLAB_SPACE))
                    {
                    	bodyInnerObject.add("collabspace", resData.getString(COLLAB_SPACE));
                    }
                                       
                    if (resData.containsKey("id"))
                    {
                    	bodyInnerObject.add("id", resData.getString("id"));
                    }                   
                    
                    // A status of 500 only raises HAS_ERROR and is not copied into the entry. Only
                    // 200 and 400 are written as "status", and any other code is neither copied
                    // nor counted.
                    if (resData.containsKey(STATUSKEY))
                    {
                    	int statusCode=resData.getInt(STATUSKEY);
                    	if (statusCode == _ERROR) {
                    		HAS_ERROR = 1;
                    	}

                    	//need to set "status" when 200/400
                    	if (statusCode == _FAILURE || statusCode == _SUCCESS) {
                    		if (statusCode == _FAILURE) {
                    			HAS_BAD_REQUEST = 1;
                    		}
                    		if (statusCode == _SUCCESS) {
                    			HAS_OK = 1;
                    		}
                    		bodyInnerObject.add( "status", resData.getInt(STATUSKEY));
                    	}
                    }               

                    if (resData.containsKey(_ERRORREPORTKEY)) 
                    {
                    		JsonObject errorReportJsonObj = resData.getJsonObject(_ERRORREPORTKEY);
                    		JsonObject errorBody=null;

                    		// Both errorCode and errorMessage must be present, but only
                    		// errorMessage is copied, so the client never sees the internal error
                    		// code.
                    		if(errorReportJsonObj.containsKey("errorCode") && errorReportJsonObj.containsKey("errorMessage")) 
                    		{

                    			errorBody= jsonFactory.createObjectBuilder()
                    					.add("errorMessage", errorReportJsonObj.getString("errorMessage")).build();
                    		}
                    		if(null != errorBody) 
                    		{
                    			// The wrapper object is built and then unwrapped at once, so the
                    			// value added is exactly errorBody.
                    			bodyInnerObject.add("errorReport", jsonFactory.createObjectBuilder().add(_ERRORREPORTKEY,errorBody).build().getJsonObject(_ERRORREPORTKEY));
                    		}
                    }
                    
                    // Adding the builder builds the entry at this point, so bodyInnerObject can be
                    // replaced on the next iteration.
                    resultsBodyBuilder.add(bodyInnerObject);

                   
                    
                }


                resultsBodyFull = resultsBodyBuilder.build();
               
            }catch(InvocationTargetException invocationException) {
                //If error set Exit code to 500
                String error = "{ \"errorMessage\": \"" + invocationException.getMessage() + "\" }";
                // Any exception thrown inside updateOwner_CAA arrives wrapped in
                // InvocationTargetException and ends the whole request with 500, without a
                // per-object report.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
            }

           

            } catch (Exception ee) {
                // Covers the other reflection failures, such as lookup, access or cast errors; the
                // stack trace goes to standard error, not to _log.
                ee.printStackTrace();

                String error = "{ \"errorMessage\": \"" + ee.getMessage() + "\" }";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
            }

            // Only the all-success branch sends this {"results": [...]} wrapper; the other
            // branches send the bare array.
            responseObject.add("results", resultsBodyFull);
            

            // HAS_ERROR is checked first, so any 500 result yields 400 overall. For example,
            // statuses [200, 400] give 207, [400, 400] give 400, [200, 500] give 400, and [200]
            // gives 200 with the wrapper. An empty result map, or results without Status, also
            // fall through to 200.
            if(HAS_ERROR != 0) {
            	 return Response.status(_FAILURE).entity(resultsBodyFull).build();
            }
            else if( HAS_OK !=0 && HAS_BAD_REQUEST !=0) {
            	return Response.status(_PARTIAL_SUCCESS).entity(resultsBodyFull).build();
            }
            else if( HAS_OK == 0 && HAS_BAD_REQUEST !=0) {
            	return Response.status(Response.Status.BAD_REQUEST).entity(resultsBodyFull).build();
            }
            else {
            	return Response.ok(responseObject.build().toString()).build();
            }

        }catch (FoundationException fe) {
            // FoundationException from authentication or CSRF validation in initializeContext is
            // answered with 401.
            String out = "{  \"errorMessage\": \"" + fe.getMessage() + "\" }";
            return  Response.status(Response.Status.UNAUTHORIZED).entity(out).build();
        }catch (JsonWebApplicationException re) {
            return  Response.status(Response.Status.UNAUTHORIZED).entity("{ \"errorMessage\": \"Missing or incorrect security context\" }").build();
        }catch (JsonParsingException jex) {
            String out = "{  \"errorMessage\": \"" + jex.getMessage() + "\" }";
            // A jakarta parse failure in getJsonObjectFromInputString gives 400 with the parser's
            // message.
            return Response.status(Response.Status.BAD_REQUEST).entity(out).build();
        }catch(Exception e){
            String err = "{ \"errorMessage\": \"" +  e.getMessage()  + "\" }";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(err).build();
        }
    }

    /**
     * Returns JSOnpayLoad Object from input string.
     *
     * @param context the database context
     * @param inputString the JSON payload
     * @return the parsed payload, or an object holding an error report
     * @throws MatrixException
     */
    private JSONObject buildPayloadObject(matrix.db.Context context, String inputString) throws MatrixException {
        // The raw string is checked in three steps: allowed top-level keys, then per-entry checks
        // in validateTransferOwnershipData, then id classification. The result is the unchanged
        // object when every step returns LCOK. Otherwise it is an object holding errorType and an
        // errorReport list of {errorCode, errorMessage[, id]} entries.
        _log.entry(inputString);
        JSONObject jsonPayload = null;
        JSONArray errorList= new JSONArray();
        try {
            // "LCOK" is the success sentinel shared with validateTransferOwnershipData and
            // CAAWebServicesUtil.validateInputTypesFromIDs.
            String errorCode = "LCOK";
            JSONObject jsonObject = new JSONObject(inputString);
            Iterator<String> jsonFields=jsonObject.keys();
            while(jsonFields.hasNext()) {
                String keyItem=jsonFields.next();
                // The scan stops at the first key outside keySet; for example,
                // {"data":[...],"foo":1} ends with LCERROR400001.
                if(!keySet.contains(keyItem)) {
                    errorCode = "LCERROR400001";
                    break;
                }
            }
            if(errorCode.equals("LCOK")) {
                errorCode = validateTransferOwnershipData(context, jsonObject);
                // Validation is fine, no need to create jsonPayload in case  Validation went wrong
                if (errorCode.equals("LCOK")) {
                    return jsonObject;
                }
            }
            // "LCERROR" means the classification step stored an "errorReport" map in jsonObject,
            // keyed by error code with lists of offending ids; each code with ids becomes one
            // entry.
            if (errorCode.equals("LCERROR")) {
                String errorString = null;
                HashMap<String, ArrayList<String>> errorReport = (HashMap) jsonObject.get("errorReport");
                Set<String> resKeySet = errorReport.keySet();
                String errorType = "Bad Request";
                for (String errorCodekey: resKeySet) {
                    JSONObject errorObject = new JSONObject();

                    ArrayList<String> ids = errorReport.get(errorCodekey);
                    // Codes with no ids are skipped. An empty LCERROR400008 list still switches
                    // errorType to "Not Found", so {LCERROR400008: [], X: ["a"]} gives one entry
                    // for X with errorType "Not Found".
                    if (ids.size() < 1) {
                        if("LCERROR400008".equals(errorCodekey)) {
                            errorType = "Not Found";
                        }
                        continue;
                    }
                    errorObject.put("errorCode", errorCodekey);
                    errorString = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorCodekey);
                    errorObject.put("errorMessage", errorString);
                    errorObject.put("id", ids);
                    errorList.put(errorObject);
                }
                // The errorReport map read above stays on jsonObject until the put at the end
                // replaces it with errorList.
                jsonObject.put("errorType", errorType);
            }
            else {
                // Every other code reaching here is reported as LCERROR400001. That includes
                // LCERROR400002, 400003 and 400006 from validateTransferOwnershipData, and any
                // exception message it returns.
                errorCode = "LCERROR400001";
                JSONObject errorObject = new JSONObject();
                String errorString = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorCode);
                errorObject.put("errorCode", errorCode);
                errorObject.put("errorMessage", errorString);
                errorList.put(errorObject);
                jsonObject.put("errorType", "Bad Request");
            }
            jsonPayload = jsonObject;
        }
        catch(FrameworkException e) {
            _log.catching(e); // Log the exception
            String errorCode = "LCERROR500002";
            JSONObject jsonObject = new JSONObject();
            JSONObject errorObject = new JSONObject();
            String errorType = "Bad Request";
            String errorString = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorCode) + " " +e.getMessage();
            // When the exception message contains that digit string, the code becomes
            // LCERROR404000 with errorType "Not Found", and the exception text is left out of the
            // message.
            if(e.getMessage().contains("4000036")) {
                errorCode = "LCERROR404000";
                errorType = "Not Found";
                errorString = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorCode);
            }
            errorObject.put("errorCode", errorCode);
            errorObject.put("errorMessage", errorString);
            errorList.put(errorObject);
            jsonObject.put("errorType", errorType);
            jsonPayload = jsonObject;
        }
        catch(Exception e) {
            _log.catching(e); // Log the exception
            // Any other exception, including one thrown while parsing inputString, starts a fresh
            // object, so none of the input fields are kept in the returned payload.
            jsonPayload = new JSONObject();
            JSONObject errorObject = new JSONObject();
            String errorCode = "LCERROR400001";
            String errorString = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorCode);
            errorObject.put("errorCode", errorCode);
            errorObject.put("errorMessage", errorString);
            errorList.put(errorObject);
            jsonPayload.put("errorType", "Bad Request");
        }
        // Every error path meets here; putting the list under errorReport is what
        // changeOwnership_CAA tests for.
        jsonPayload.put("errorReport", errorList);
        _log.exit(jsonPayload);
        return jsonPayload;
    }


    /**
     * Creates the 3DSpace Context
     * @return Context
     * @throws Exception
     */
    private matrix.db.Context initializeContext(HttpServletRequest request) throws Exception {
        matrix.db.Context context =null;

            // The context comes from the RestService base class; FoundationException or
            // JsonWebApplicationException thrown here reach the 401 handlers in
            // changeOwnership_CAA.
            context = getAuthenticatedContext(request, true);

        // Set context locale
        Locale locale = Locale.forLanguageTag("en-US");
        // Only the first language range is used, with any quality part removed. For example,
        // "fr-FR;q=0.9,en;q=0.8" gives fr-FR, and a missing or empty header keeps en-US.
        String header = request.getHeader("Accept-Language");
        if (header != null && !"".equals(header)) {
            String language = header.split(",")[0];
            locale = Locale.forLanguageTag(language.split(";")[0].trim());
        }
        context.setLocale(locale);

        // The CSRF check is skipped when LifecycleServices.isODT() is true; otherwise the
        // ENO_CSRF_TOKEN header is checked against the context and request.
        if (!LifecycleServices.isODT()) {
            CSRFToken csrfToken = new CSRFToken();
            csrfToken.setName("ENO_CSRF_TOKEN");
            csrfToken.setValue(request.getHeader("ENO_CSRF_TOKEN"));
            _log.trace("req.getHeader(ENO_CSRF_TOKEN) : {}", request.getHeader("ENO_CSRF_TOKEN"));
            ContextUtil.validateCSRFKey(context, request, csrfToken);
        }

        return context;
    }




    // Reads the whole body as one JSON object with jakarta.json. A body whose top level is an
    // array fails the cast with ClassCastException, which the caller answers with 500.
    private static JsonObject getJsonObjectFromInputString(String data) throws Exception {
        JsonObject inputJson = null;
        StringReader stringReader = new StringReader(data);
        Map<String, Integer> prop = new HashMap<String, Integer>();
        // Allow strings as long as the whole input
        prop.put("org.apache.johnzon.max-string-length", data.length());
        JsonReaderFactory jsonReaderFactory = Json.createReaderFactory(prop);
        JsonReader jsonReader = jsonReaderFactory.createReader(stringReader);
        inputJson = (JsonObject) jsonReader.read();
        jsonReader.close();
        return inputJson;
    }

    /**
     * Attempts to validate the input provided for the web service.
     *
     * @return Error code (or "LCOK" if validation succeeded)
     */
    public static String validateTransferOwnershipData(matrix.db.Context context, JSONObject inobj)
            throws Exception {
        String errorCode = "LCOK";
        _log.entry(inobj);
        JSONArray jsonData;
        try {
            // A missing data key, or a non-array value, is reported as LCERROR400002.
            jsonData = inobj.getJSONArray("data");
        } catch(Exception e) {
            return "LCERROR400002";
        }
        List<String> inputNodes = new ArrayList<>();
        // do first validation about each entry for data = [...]
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject dataObj = jsonData.getJSONObject(i);
                Iterator<String> dataObjKeys = dataObj.keys();
                boolean isIdentifier =false;
                boolean isID = false;
                String dataObjId = null;
                // Each data entry is checked key by key; the first disallowed key returns at once,
                // so later entries are not examined.
                while (dataObjKeys.hasNext()) {
                    String key = dataObjKeys.next();

                    // identifier wins over id whatever the key order: an id after identifier is
                    // ignored, and an identifier after id overwrites it.
                    if(key.equals("id")){
                        if (!isIdentifier) {
                            dataObjId = dataObj.getString("id");
                            isID=true;
                        }
                    }
                    else if(key.equals("identifier")) {
                        dataObjId = dataObj.getString("identifier");
                        isIdentifier=true;
                        // The flag is stored on the top-level object, so a single entry using
                        // identifier marks the whole request for the classification step.
                        inobj.put("_useObjectReference",isIdentifier);
                        isID=true;
                    }
                    else if (key.equals("source") ||  key.equals("type") || key.equals("relativePath")) {
                        continue;
                    }
                    else {
                        errorCode = "LCERROR400001";
                        return errorCode;
                    }
                }
                // An entry with neither id nor identifier, such as {"type":"x"}, returns
                // LCERROR400006.
                if(!isID) {
                    errorCode = "LCERROR400006";
                    return errorCode;
                }
                // A blank value such as {"id":"  "} returns LCERROR400003, because only whitespace
                // remains after trim.
                if (dataObjId == null || dataObjId.trim().length() == 0) {
                    errorCode = "LCERROR400003";
                    return errorCode;
                } else {
                    inputNodes.add(dataObjId);
                }
            }
        } catch (Exception e) {
            // An exception here, for example an entry that is not an object, returns its message
            // as the code. buildPayloadObject then reports that message as LCERROR400001, since it
            // is neither LCOK nor LCERROR.
            errorCode = e.getLocalizedMessage();
            return errorCode;
        }

        // If data is empty, no need to continue with other validations
        if (inputNodes.size() < 1) {
            // Reached when data is an empty array, so no lookup is done for zero ids.
            errorCode = "LCERROR400002";
            return errorCode;
        }

        // Pass the ids in DB input to classify the ids as physicalids, matrixids and Invalid
        errorCode = CAAWebServicesUtil.validateInputTypesFromIDs(context, inputNodes, inobj);
        return errorCode;
    }
}
