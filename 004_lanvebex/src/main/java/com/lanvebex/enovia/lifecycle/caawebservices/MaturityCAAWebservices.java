/*
 * Exposes two POST endpoints under /maturity: one reports the possible next lifecycle states of
 * objects, and the other moves objects to a next state. Both pass the body through
 * buildPayloadObject, which checks the top-level keys and, through validateMaturityData, each
 * entry. It returns either the input with a _stateMap of identifier to requested state, or an
 * errorReport that the endpoint turns into an error response. getNextStates reads policy
 * transition graphs in a read-only transaction. changeState resolves each target state and
 * signature through getNextLogicalState and its two instance caches, then applies every change in
 * one write transaction that it commits before building the reply.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/maturity")
public class MaturityCAAWebservices extends RestService {

	private static final XLogger _log = XLoggerFactory.getXLogger(MaturityCAAWebservices.class);

	/**
	 * The only top-level key accepted in a request body; buildPayloadObject rejects any other key
	 * with LCERROR400001, so {"data":[...],"extra":1} fails before the entries are checked.
	 */
	private static final String[] KEYS = { "data" };

	/**
	 * Set form of KEYS, used for the membership test on each top-level key.
	 */
	private static final Set<String> keySet = new HashSet<String>(Arrays.asList(KEYS));

	/**
	 * Prefix passed with an error key to CAAWebServicesUtil.getErrorMessage to look up the message
	 * text.
	 */
	private static final String NLS_KEY_BASE = "lifecycle.CAAMaturity.error.";

	/**
	 * Maps "policy|currentState" to the state chosen by visuorder in getNextLogicalState; it
	 * belongs to the instance, so entries persist for as long as this instance lives and are never
	 * removed.
	 */
	HashMap nextLogicalStateCache = new HashMap();
	
	/**
	 * Maps "policy|fromState|toState" to the first signature name of that transition, or "" when
	 * the transition has no signature or is not found; filled by getNextLogicalState.
	 */
	HashMap stateSignatureCache  = new HashMap();
	
	
	/**
	 * This is a REST API to get the Next lifecycle states of the object 
	 *
	 * Input JSONObject is of the form: 
	 *          {"data":  [ { "identifier":"relativepath:../../../ENOVIA/Documents/3DPARTS/ENOVIACubeSwA3DPart.SLDPRT", "type":"3DPart" "source":"3DEXPERIENCE"  }, 
	 *                      { "identifier":"physicalid:id of the object",    "source":"3DEXPERIENCE"   }, 
	 *                      { "identifier":"relativepath:../../../ENOVIA/Documents/3DPARTS/ENOVIACubeSwA3DPart.SLDPRT",   "source":"3DEXPERIENCE"  }, . . . 
	 *                    ] 
	 *          }            
	 *          
	 * Output JSONObject is of the form: 
	 *           {"data": [
	 *           		{
	 *           		   "id":"id of the object" , 
	 *           		   "maturityState": "p21_CheckOut",
	 *           		   "policy" : "p",
	 *           		   "nextStates" : "[p21_UCOAccepted]"
	 *           		} , .
	 *           		.   .
	 *           		],
	 *            "status": {"code": 0, "errorMessage": null}
	 *           }
	 * 
	 * @param request
	 * @param jsonInput
	 * @return
	 * @throws Exception
	 */
	
	@Path("/getNextStates")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getNextStates(@Context HttpServletRequest request, String jsonInput) throws Exception {

		// Variables
		matrix.db.Context context = null;
		// The body is validated, then sent as a string to
		// MaturityResource.getMaturityGraphV2_internal; its data.objects and data.policies arrays
		// are joined here so each object gets the targets of the transitions leaving its current
		// state.
		_log.trace("Entering @POST in getNextStates with input : {}", jsonInput);

		try {

			context = initializeContext(request); // Set the VPLM Security Context
			// false starts a read-only transaction; nothing is written, so it is ended with abort,
			// both on the normal path and in finally when an exception leaves it open.
			context.start(false);

			JSONObject jsonObjInput = buildPayloadObject(context, jsonInput, "getNextStates");

			// A failed validation returns an object carrying errorReport and errorType, which the
			// util turns into the error response.
			if (jsonObjInput.contains("errorReport")) {
				return CAAWebServicesUtil.buildErrorReturnResponse(jsonObjInput);
			}

			MaturityResource maturityResource = new MaturityResource();

			// The whole validated input is sent, including the _stateMap and _useObjectReference
			// entries added during validation.
			JSONObject result = maturityResource.getMaturityGraphV2_internal(context, jsonObjInput.toString());

			
			JSONObject jsonObjDataReturn = new JSONObject();
			JSONArray jsonArrResults = new JSONArray();
			JSONObject jsonObjStatus = new JSONObject();

			// A missing data block is raised as a plain Exception, so the generic catch turns it
			// into a 500 with errorCode 1.
			if (!result.contains("data")) {
				throw new Exception("ERROR: Incorrect output format: \"data\" not defined");
			} 
	
			JSONObject data = (JSONObject) result.get("data");
			JSONArray objects = data.getJSONArray("objects");
			JSONArray polices = data.getJSONArray("policies");
			
			// Per-request cache for getStatesFromPolicy, so objects that share a policy and a
			// state scan the policy list only once.
			HashMap policy_stateMap = new HashMap();
			for (int i = 0; i < objects.length(); i++) {
				String objectId = null;
				String policy = null;
				String currentState = null;
				StringList stateList = new StringList();
				
				JSONObject object = objects.getJSONObject(i);

				// id is preferred over physicalid; if neither is present, objectId stays null and
				// the entry is still reported with a null id.
				if (object.contains("id")) {
					objectId = (String) object.get("id");
				} else if (object.contains("physicalid")) {
					objectId = (String) object.get("physicalid");
				}

				if (object.contains("policy")) {
					policy = (String) object.get("policy");
				} 

				if (object.contains("current")) {
					currentState = (String) object.get("current");
				}
				
				// With no policy or no current state, the lookup key contains "null", no policy
				// matches, and the result is an empty list.
				stateList = getStatesFromPolicy(polices, policy_stateMap, policy, currentState);

				JSONObject jsonObjStatusData = new JSONObject();
				jsonObjStatusData.put("id", objectId);
				jsonObjStatusData.put("maturityState", currentState);
				jsonObjStatusData.put("policy", policy);
				// nextStates holds the StringList's string form, not a JSON array, e.g.
				// "[p21_UCOAccepted]".
				jsonObjStatusData.put("nextStates", stateList.toString());

				jsonArrResults.put(jsonObjStatusData);

			}

			// Ends the read-only transaction before the reply is built, so the finally block finds
			// no active transaction.
			context.abort();

			/* Now build the status, error messages if any */
			jsonObjStatus.put("code", 0);
			jsonObjStatus.put("errorMessage", null);

			jsonObjDataReturn.put("data", jsonArrResults);
			jsonObjDataReturn.put("status", jsonObjStatus);

			return Response.ok(jsonObjDataReturn.toString()).build();
		} catch (FoundationException foundException) {
			// FoundationException becomes a 403, with its message inserted as-is into the JSON
			// text.
			String errorResponse = "{ \"errorCode\": \"403\", \"errorMessage\": \"" + foundException.getMessage() + "\" }";
			return Response.status(Response.Status.FORBIDDEN).entity(errorResponse).build();
		} catch (JsonWebApplicationException jsonException) {
			// JsonWebApplicationException becomes a 401 with a fixed message.
			return Response.status(Response.Status.UNAUTHORIZED).entity("{ \"errorCode\": \"401\", \"errorMessage\": \"Missing or incorrect security context\" }").build();
		} catch (Exception e) {
			// Every other exception becomes a 500 with errorCode "1" and the exception message.
			String errorResponse = "{ \"errorCode\": \"1\", \"errorMessage\": \"" + e.getMessage() + "\" }";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		} finally {
			// Aborts only when a transaction is still open, so the abort already done on the
			// normal path is not repeated.
			if (context != null) {
				if (context.isTransactionActive()) {
					context.abort();
				}
			}
		}
	}
	
	
	/**
	 * Collects the targetState of every transition in the named policy's maturityGraph whose
	 * sourceState equals currentState, and caches the list in policy_stateMap under
	 * "policy|state". Example: policy "p" at "p21_CheckOut" with one transition to
	 * "p21_UCOAccepted" yields [p21_UCOAccepted], stored under "p|p21_CheckOut". A policy absent
	 * from the array yields an empty list. Later hits return the same cached StringList object.
	 */
	private StringList getStatesFromPolicy(JSONArray polices, HashMap policy_stateMap , String PolicyName, String currentState) throws Exception {

		StringList stateList = new StringList();
		String policy_current_key = PolicyName+"|"+currentState;
		StringList cachedStateList = (StringList)policy_stateMap.get(policy_current_key);
		
		if (cachedStateList == null) {
			for(int i=0;i<polices.length();i++ ) { 
			
				JSONObject policy = polices.getJSONObject(i);
				
				String policyVal = (String)policy.get("name");
				if (policyVal.equals(PolicyName)) {
					
					JSONArray transitions = policy.getJSONObject("maturityGraph").getJSONArray("transitions");
					for (int t=0; t<transitions.length(); t++ ) { 
						 JSONObject transition = transitions.getJSONObject(t);
						 String sourceVal = (String)transition.get("sourceState");
						 if (sourceVal.equals(currentState)) { 
							stateList.add((String)transition.get("targetState"));
						} 
					}
				}
			}
			// The list is cached even when empty, so a repeated miss does not scan the policies
			// again.
			policy_stateMap.put(policy_current_key, stateList);
		} else {
			stateList = cachedStateList;
		}
			
		return stateList;
	}
	
	/**
	 * This is a REST API to change the Maturity State of the Object
	 *
	 * Input JSONObject is of the form: 
	 *          {"data":  [ { "identifier":"relativepath:../../../ENOVIA/Documents/3DPARTS/ENOVIACubeSwA3DPart.SLDPRT", "type":"3DPart" "source":"3DEXPERIENCE" , "nextState":"next state of the object"  }, 
	 *                      { "identifier":"physicalid:id of the object",    "source":"3DEXPERIENCE" ,"nextState":"next state of the object" }, 
	 *                      { "identifier":"relativepath:../../../ENOVIA/Documents/3DPARTS/ENOVIACubeSwA3DPart.SLDPRT",   "source":"3DEXPERIENCE", "nextState":"next state of the object" }, . . . 
	 *                    ] 
	 *          }            
	 *          
	 * Output JSONObject is of the form: 
	 *           {"results": [
	 *           		{
	 *           		   "id":"id of the object" , 
	 *           		   "maturityState": "p21_CheckOut"
	 *           		} , .
	 *           		.   .
	 *           		],
	 *            "status": {...}
	 *           }
	 *            
	 * Output JSONObject status is of the form:
	 *           If every request is successful:  {"code": 0, "errorMessage": null}
	 *           If a request fails:                   {"code": 1, "errorMessage": error report}
	 * 
	 * @param request
	 * @param jsonInput
	 * @return
	 * @throws Exception
	 */
	@Path("/changeState")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response changeState(@Context HttpServletRequest request, String jsonInput) throws Exception {

		// Variables
		matrix.db.Context context = null;
		// Flow: validate, resolve each identifier's target state and signature, send all changes
		// in one maturityChange_internal call, commit, then map the results to the reply.
		_log.trace("Entering @POST in changeState with input : {}", jsonInput);

		try {
			JSONObject jsonObjDataReturn = new JSONObject();
			JSONArray jsonArrResults = new JSONArray();
			JSONObject jsonObjStatus = new JSONObject();

			context = initializeContext(request); // Set the VPLM Security Context
			// true starts a write transaction, which maturityChange_internal needs because it
			// modifies objects; it is committed below.
			context.start(true);

			JSONObject jsonObjInput = buildPayloadObject(context, jsonInput, "changeState");

			if (jsonObjInput.contains("errorReport")) {
				return CAAWebServicesUtil.buildErrorReturnResponse(jsonObjInput);
			}

			MaturityResource maturityResource = new MaturityResource();

			// _stateMap was put on the input by validateMaturityData and maps each identifier to
			// its requested nextState, or null when none was given. Because it is a map, a
			// repeated identifier appears once, with the nextState of its last entry.
			Map getInputMap = (HashMap) jsonObjInput.get("_stateMap");
			Iterator iter = getInputMap.keySet().iterator();

			JSONObject jsonObjData = new JSONObject();
			JSONArray jsonArrData = new JSONArray();

			while (iter.hasNext()) {
				JSONObject jsonObjData2 = new JSONObject();
				String id = (String) iter.next();
				// Validation rejects blank identifiers, so this check only decides whether an
				// entry gets fields; an empty id would add an empty object.
				if (id != null && id.length() > 0) {
					jsonObjData2.put("physicalid", id);
					String nextState = null;
					String signature = null;
					// A null or empty requested state lets getNextLogicalState choose the next
					// state by visuorder.
					Map nextStateMap = getNextLogicalState(context, id, (String) getInputMap.get(id));

					nextState = (String) nextStateMap.get("tostate");

					signature = (String) nextStateMap.get("signature");

					// One entry without a resolvable target fails the whole request with a 500
					// before any change is sent. An empty signature "" passes here; only null is
					// rejected.
					if (nextState == null || nextState.isEmpty() || signature == null) {
						throw new Exception("ERROR: Incorrect input format: unable to determine \"nextState\"");
					} else {
						jsonObjData2.put("tostate", nextState);
						jsonObjData2.put("signature", signature);

						// fromstate is the current state read while the target was being resolved.
						jsonObjData2.put("fromstate", (String) nextStateMap.get("fromstate"));
					}
				}
				jsonArrData.put(jsonObjData2);
			}

			System.out.println(jsonArrData.toString());

			jsonObjData.put("data", jsonArrData);

			// A single call handles every entry; its result carries status, report and results.
			JSONObject result = maturityResource.maturityChange_internal(context, jsonObjData.toString());

			// The boolean from commitWithCheck is read as success; false raises "Commit failed",
			// which the generic catch turns into a 500, and the finally block aborts if a
			// transaction is still open.
			boolean isTransactionActive = context.commitWithCheck();

			if (!isTransactionActive) {
				throw new Exception("Commit failed");
			}

			// Opens a new read-only transaction for the rest of the method; the abort below closes
			// it.
			context.start(false);

			String resultStatus = result.getString("status");
			int statusCode = 0;
			String statusErrorMessage = null;

			// Any status other than "success" sets code 1 and carries the report array as a
			// string. The results are still listed, and the reply is sent as a 500 with the same
			// body shape.
			if (resultStatus != null && resultStatus.compareTo("success") != 0) {
				statusCode = 1;
				JSONArray jsonArrErrorReport = result.getJSONArray("report");

				if (jsonArrErrorReport != null) {
					statusErrorMessage = jsonArrErrorReport.toString();
				}
			}

			JSONArray jsonArrDataResults = result.getJSONArray("results");

			for (int i = 0; i < jsonArrDataResults.length(); i++) {
				JSONObject jsonObjDataResult = jsonArrDataResults.getJSONObject(i);
				JSONObject jsonObjStatusData = new JSONObject();
				// Each result keeps only its physicalid and its current state.
				jsonObjStatusData.put("id", jsonObjDataResult.get("physicalid"));
				jsonObjStatusData.put("maturityState", jsonObjDataResult.get("current"));

				jsonArrResults.put(jsonObjStatusData);

			}

			context.abort();

			/* Now build the status, error messages if any */
			jsonObjStatus.put("code", statusCode);
			jsonObjStatus.put("errorMessage", statusErrorMessage);

			jsonObjDataReturn.put("results", jsonArrResults);
			jsonObjDataReturn.put("status", jsonObjStatus);

			if (statusCode == 0) {
				return Response.ok(jsonObjDataReturn.toString()).build();
			} else {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(jsonObjDataReturn.toString()).build();
			}

		} catch (FoundationException foundException) {
			String errorResponse = "{ \"errorCode\": \"403\", \"errorMessage\": \"" + foundException.getMessage() + "\" }";
			return Response.status(Response.Status.FORBIDDEN).entity(errorResponse).build();
		} catch (JsonWebApplicationException jsonException) {
			return Response.status(Response.Status.UNAUTHORIZED).entity("{ \"errorCode\": \"401\", \"errorMessage\": \"Missing or incorrect security context\" }").build();
		} catch (Exception e) {
			String errorResponse = "{ \"errorCode\": \"1\", \"errorMessage\": \"" + e.getMessage() + "\" }";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorResponse).build();
		} finally {
			if (context != null) {
				if (context.isTransactionActive()) {
					context.abort();
				}
			}
		}
	}

	/**
	 * 
	 * @param ctx
	 * @param strJSONInput
	 * @param operation
	 * @return
	 * @throws MatrixException
	 */
	private JSONObject buildPayloadObject(matrix.db.Context ctx, String strJSONInput, String operation) throws MatrixException {

		// Returns the parsed input itself when validation yields LCOK. Otherwise it returns an
		// object with errorType and an errorReport array of {errorCode, errorMessage[, id]}
		// entries, and callers detect this case by the errorReport key. When parsing fails, a
		// fresh object holding only those two keys is built.
		JSONObject result = null;

		_log.entry(strJSONInput);

		String errorReport = null;
		JSONArray errorReportArray = new JSONArray();
		String errorType = null;
		String errorCode = null;

		try {
			/******* let us validate the input json *********/
			String maturityData = "LCOK";

			// Malformed JSON throws here and reaches the generic catch, which reports it as
			// LCERROR400001.
			JSONObject jsonObjInput = new JSONObject(strJSONInput);

			Iterator<String> keys = jsonObjInput.keys();
			while (keys.hasNext()) {
				String keyVal = keys.next();

				// Stops at the first unknown top-level key, and validateMaturityData is then not
				// run.
				if (!keySet.contains(keyVal)) {
					maturityData = "LCERROR400001";
					break;
				}

			}

			if (maturityData.equals("LCOK")) {
				maturityData = validateMaturityData(ctx, jsonObjInput, operation);

				if (maturityData.equals("LCOK")) {
					return jsonObjInput;
				}

			}

			// For LCERROR, the input must already hold errorReport as a map from error key to a
			// list of ids; each non-empty list becomes one report entry with those ids attached.
			if (maturityData.equals("LCERROR")) {

				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<?>> maturityErrors = (HashMap<String, ArrayList<?>>) jsonObjInput.get("errorReport");
				errorType = "Bad Request";
				Set setKey = maturityErrors.keySet();
				Iterator itkey = setKey.iterator();
				while (itkey.hasNext()) {

					JSONObject jsonObjMessage = new JSONObject();
					String errorKey = (String) itkey.next();
					ArrayList errorList = maturityErrors.get(errorKey);

					// An empty list adds no entry; an empty list under LCERROR400008 changes
					// errorType to Not Found.
					if (errorList.size() < 1) {
						if (errorKey == "LCERROR400008") {
							errorType = "Not Found";
						}
						continue;
					}

					errorReport = CAAWebServicesUtil.getErrorMessage(ctx, NLS_KEY_BASE, errorKey);

					jsonObjMessage.put("errorCode", errorKey);
					jsonObjMessage.put("errorMessage", errorReport);
					jsonObjMessage.put("id", errorList);
					errorReportArray.put(jsonObjMessage);
				}

				jsonObjInput.put("errorType", errorType);
				result = jsonObjInput;

			} else {
				// Any other result, for example LCERROR400002 for missing data, is reported under
				// code LCERROR400001, while the message text is looked up with the key that was
				// returned.
				errorCode = "LCERROR400001";
				errorReport = CAAWebServicesUtil.getErrorMessage(ctx, NLS_KEY_BASE, maturityData);

				JSONObject jsonObjMessage = new JSONObject();

				jsonObjMessage.put("errorCode", errorCode);
				jsonObjMessage.put("errorMessage", errorReport);
				errorReportArray.put(jsonObjMessage);

				jsonObjInput.put("errorType", "Bad Request");
				result = jsonObjInput;
			}

		} catch (FrameworkException exp) {
			_log.catching(exp);
			errorType = "Bad Request";
			// For a FrameworkException, its own message is appended to the text for LCERROR500002.
			errorCode = "LCERROR500002";
			result = new JSONObject();
			errorReport = CAAWebServicesUtil.getErrorMessage(ctx, NLS_KEY_BASE, errorCode) + " " + exp.getMessage();

			JSONObject jsonObjMessage = new JSONObject();

			jsonObjMessage.put("errorCode", errorCode);
			jsonObjMessage.put("errorMessage", errorReport);
			errorReportArray.put(jsonObjMessage);

			result.put("errorType", "Bad Request");

		} catch (Exception e) {
			_log.catching(e);
			errorType = "Bad Request";
			errorCode = "LCERROR400001";
			result = new JSONObject();
			errorReport = CAAWebServicesUtil.getErrorMessage(ctx, NLS_KEY_BASE, errorCode);

			JSONObject jsonObjMessage = new JSONObject();

			jsonObjMessage.put("errorCode", errorCode);
			jsonObjMessage.put("errorMessage", errorReport);
			errorReportArray.put(jsonObjMessage);
			result.put("errorType", "Bad Request");

		}
		// The built array replaces any errorReport map left by validation, since the array is the
		// form the error response reads.
		result.put("errorReport", errorReportArray);

		_log.exit(result);
		return result;

	}

	/**
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private matrix.db.Context initializeContext(HttpServletRequest request) throws Exception {
		// Takes the authenticated context from the request through RestService, then lets
		// CAAWebServicesUtil.initalizeContext prepare it; callers must start a transaction on it
		// themselves.
		matrix.db.Context ctx = null;
		// Get the authenticated context from the Http Request
		ctx = this.getAuthenticatedContext(request, true);
		CAAWebServicesUtil.initalizeContext(request, ctx);
		return ctx;
	}
	
	// Determines the target state and signature of the next transition of the object
	Map getNextLogicalState(matrix.db.Context ctx, String strObjId, String inTargetState) {

		// Returns a map holding fromstate once the current state is read, plus tostate and
		// signature. Any exception is printed and swallowed, which leaves the map partial, so
		// changeState rejects that entry.
		_log.debug(">> getNextLogicalState = {}", strObjId);
		System.out.println(">>>>>>>>>>>>>>>>>>>");
		Map resultMap = new HashMap();

		String targetState = "";
		if(inTargetState != null) targetState=inTargetState;
		
		System.out.println("inTargetState:"+targetState);
		try {

			DomainObject doObject = new DomainObject(strObjId);

			String currentState = doObject.getCurrentState(ctx).getName();
			System.out.println("currentState:"+currentState);
			
			resultMap.put("fromstate", currentState);

			String policy = doObject.getPolicy(ctx).getName();
			String policy_current_key = policy+"|"+currentState;
			System.out.println("policy_current_key:"+policy_current_key);

			String signature = null;
			// A requested target is used directly only if its signature is already cached;
			// otherwise the maturity graph is fetched.
			if (targetState != null && !targetState.isEmpty()) {
				String policy_state_signature_key = policy + "|" + currentState + "|" + targetState;
				System.out.println("policy_signature_key:"+policy_state_signature_key);
				signature = (String) this.stateSignatureCache.get(policy_state_signature_key);
			}

			if (targetState == null || targetState.isEmpty() || signature == null) {
				MaturityResource maturityResource = new MaturityResource();

				JSONObject maturityInfo = new JSONObject();

				JSONObject maturityGraph = null;

				// if targetState is not provided in the input and:
				// It is not in the cache, then take the next
				// contiguous state
				if (targetState == null || targetState.isEmpty()) {
					// With no requested target, a state chosen earlier by visuorder is reused from
					// the cache when one exists.
					targetState = (String) this.nextLogicalStateCache.get(policy_current_key);
					if (targetState == null) {
						System.out.println("next logical state Not cached");
						MaturityResource.getMaturityInfo(ctx, doObject, maturityInfo);
						maturityGraph = maturityInfo.getJSONObject("maturityGraph");
						JSONArray jsonArrStates = maturityGraph.getJSONArray("states");

						_log.debug("maturityInfo response = {}", maturityInfo.toString());
						System.out.println("RESPONSE:"+maturityInfo.toString());
						// Let us retrieve the state visu order of the current
						// State
						int curStateID = -99; // just to initialize to something

						// Example: with states A(1), B(2), C(3) listed in that order and current
						// A, the A entry sets curStateID to 1, then B matches 1+1 and is chosen.
						// The match is tested before the current-state check, and -99 stops
						// earlier states from matching, so the next state must come after the
						// current one in the array.
						for (int i = 0; i < jsonArrStates.length(); i++) {
							JSONObject stateRecord = jsonArrStates.getJSONObject(i);
							String state = stateRecord.getString("stateSysName");
							System.out.println("stateName"+state);

							String stateVisuOrder = stateRecord.getString("visuorder");
							int stateID = Integer.parseInt(stateVisuOrder);
							System.out.println("visuOrder"+stateID);
							// If no state matches, targetState stays null and nothing is cached;
							// changeState then rejects the entry.
							if (stateID == (curStateID + 1)) {
								targetState = state;
								System.out.println("determined target state:"+targetState);
								this.nextLogicalStateCache.put(policy_current_key, targetState);
								break;
							}
							if (currentState.equals(state)) {
								curStateID = Integer.parseInt(stateRecord.getString("visuorder"));
								System.out.println("curStateID"+curStateID);
								
							}
						}

					}

				}
				System.out.println("target state:"+targetState);

				String policy_state_signature_key = policy + "|" + currentState + "|" + targetState;
				System.out.println("policy_signature_key:"+policy_state_signature_key);

				// Runs both for a requested target and for a chosen one; a null target gives a key
				// ending in "|null" and caches "" under it.
				if (!this.stateSignatureCache.containsKey(policy_state_signature_key)) {

					// Let us determine the signature.. May be empty
					if (maturityGraph == null) {
						// The graph is fetched here only when the state search above has not
						// already loaded it.
						MaturityResource.getMaturityInfo(ctx, doObject, maturityInfo);
						System.out.println("RESPONSE:"+maturityInfo.toString());
						maturityGraph = maturityInfo.getJSONObject("maturityGraph");
					}
					JSONArray jsonArrTransitions = maturityGraph.getJSONArray("transitions");
					// now look for the signature
					for (int i = 0; i < jsonArrTransitions.length(); i++) {
						JSONObject transition = jsonArrTransitions.getJSONObject(i);
						System.out.println("transition json:"+transition.toString());

						String target = transition.getString("targetState");
						String source = transition.getString("sourceState");
						// The first transition from the current state to the target wins, and only
						// its first signature name is used.
						if (target.equals(targetState) && source.equals(currentState)) {
							JSONArray jsonArrSignatures = transition.getJSONArray("signatures");
							if (jsonArrSignatures.length() > 0) {
								JSONObject jsonObjSignature = jsonArrSignatures.getJSONObject(0);
								signature = jsonObjSignature.getString("name");
							} else {
								signature = "";
							}
							break;
						}
					}
					// Finding no matching transition also caches "", so an unreachable requested
					// target still returns an empty signature and is passed on to
					// maturityChange_internal.
					if (signature == null) {
						signature = "";
					}
					System.out.println("determined signature (may be empty):"+signature);
					this.stateSignatureCache.put(policy_state_signature_key, signature);
				} else {
					signature = (String) this.stateSignatureCache.get(policy_state_signature_key);
				
				}

			}

			System.out.println("final target state:"+targetState);
			System.out.println("final signature:"+signature);
			
			resultMap.put("tostate", targetState);
			resultMap.put("signature", signature);

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>");
		_log.debug("<< getNextLogicalState - resultMap = {}", resultMap);
		return resultMap;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param jsonObjInput
	 * @param operation
	 * @return
	 * @throws Exception
	 */
	public static String validateMaturityData(matrix.db.Context ctx, JSONObject jsonObjInput, String operation)
			throws Exception {

		// Returns the first error key found in the entries; otherwise it returns the result of
		// CAAWebServicesUtil.validateInputTypesFromIDs, which buildPayloadObject compares with
		// LCOK and LCERROR. It also writes _stateMap and, when used, _useObjectReference onto the
		// input.
		_log.entry(jsonObjInput);

		String ret = null;
		JSONArray jsonArrData = null;

		try {
			// A missing or non-array data entry returns LCERROR400002.
			jsonArrData = jsonObjInput.getJSONArray("data");
		} catch (Exception exp) {
			ret = "LCERROR400002";
			return ret;
		}

		List listIdentifiers = new ArrayList();
		Map stateMap = new HashMap();

		try {

			for (int i = 0; i < jsonArrData.length(); i++) {
				JSONObject jsonObjData = jsonArrData.getJSONObject(i);
				Iterator keys = jsonObjData.keys();
				
				boolean _useObjectReference = false;
				String nextState = null;
				String identifierVal = null;
				boolean hasRequiredFields = false;
				
				while (keys.hasNext()) {
					String keyVal = (String) keys.next();

					// Whatever order the keys come in, identifier wins: id is skipped once
					// identifier has been seen, and identifier overwrites an earlier id.
					if (keyVal.equals("id")) {
						// ignore id when an identifier was already given
						if (!_useObjectReference) {
							identifierVal = jsonObjData.getString("id");
							hasRequiredFields = true;
						}
						
					} else if (keyVal.equals("identifier")) {
						identifierVal = jsonObjData.getString("identifier");
						// use the identifier and ignore id field if it is there
						_useObjectReference = true;
						// Set on the top-level input as soon as any entry uses identifier.
						jsonObjInput.put("_useObjectReference", _useObjectReference);
						hasRequiredFields = true;
					} else if (keyVal.equals("source")||keyVal.equals("type")||keyVal.equals("relativePath")) {
						// do nothing;
					} else if (keyVal.equals("nextState")) {
						//Validate that only the changeState is getting nextState
						if (operation.equals("changeState")) {
							nextState = jsonObjData.getString("nextState");
						} else {
							// nextState is rejected with LCERROR400001 in a getNextStates request,
							// and so is any key not listed here.
							return "LCERROR400001";
						}
					} else {
						return "LCERROR400001";
					}
				}
				
				if (!hasRequiredFields) {
                    return  "LCERROR400006"; //"identifier/id field missing
                }
				// A value that is present but blank or only whitespace gives LCERROR400003.
				if(identifierVal == null || identifierVal.trim().length() == 0) {
					return "LCERROR400003";
				}
				
				listIdentifiers.add(identifierVal);
                // The map keeps one nextState per identifier, from the last entry, while the list
                // keeps duplicates.
                stateMap.put(identifierVal, nextState);
			}
		} catch (Exception e) {
			// An exception's localized message is returned in place of an error key, and
			// buildPayloadObject then looks it up as if it were one.
			return (e.getLocalizedMessage());
		}

		if (listIdentifiers.size() < 1) {
			// empty array
			return "LCERROR400002";
		}
		
		//Add the state map to the input to pass it on
		jsonObjInput.put("_stateMap", stateMap);
		
		// now validate the types of the given identifiers
		return (CAAWebServicesUtil.validateInputTypesFromIDs(ctx, listIdentifiers, jsonObjInput));

	}

}
