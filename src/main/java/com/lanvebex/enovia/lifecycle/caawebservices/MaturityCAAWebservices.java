package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject;
import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <code>MaturityCAAWebservices</code> contains REST operations for Maturity
 * when called directly in CAA.
 * 
 *
 */
@Path("/maturity")
public class MaturityCAAWebservices extends RestService {
	private static final XLogger _log = XLoggerFactory.getXLogger("ENOLifecycleCAAWebservices");
	private static final String[] KEYS = {"data" };
	private static final Set<String> keySet = new HashSet<String>(Arrays.asList(KEYS));

	/**
	 * Base key for retriving error messages
	 */
	private static final String NLS_KEY_BASE = "lifecycle.CAAMaturity.error.";   


	/**
	 * Return the valid maturity states for source object
	 * @param httpRequest HttpServletRequest object
	 * @param jsonPayload JSON data with one object with id
	 * @return JSON data with the current state, policy and next states of each object.
	 * @throws Exception
	 */

	@Path("/getNextStates")
	@POST
	@Consumes({MediaType.APPLICATION_JSON,"application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response getNextStates(@Context HttpServletRequest httpRequest, String jsonPayload)  throws Exception {
		// getNextStates only reads: its transaction is always aborted and no CAA tracker event is
		// sent.
		matrix.db.Context cntx = null;
		JSONObject postData = null;
		JSONObject payload = null;
		_log.trace("Entering @POST in getNextStates with input : {}",jsonPayload);
		try {

			//Check id, Get and initialize context with Authorization.        
			cntx = initializeContext(httpRequest);
			cntx.start(true);
			//extraction input buffer json obect and validation  to a JSONObject
			try {	
				postData = new JSONObject(jsonPayload);
			}catch(Exception e){
				// Malformed JSON gets a flat LCERROR400001 body with status 403.
				return CAAWebServicesUtil.buildReturnResponse_ERR400001_noErrorReportArray(cntx,NLS_KEY_BASE,null);
			}
			//preparation JSONObject for MatrixResource input ( data attribute) 
			payload = buildPayloadObject(cntx, postData, "getNextStates");
			if (payload.contains("errorReport")) {
				return CAAWebServicesUtil.buildErrorReturnResponse(payload);
			}

			//call directly MaturityResource
			MaturityResource resource = new MaturityResource();

			long start = System.currentTimeMillis();
			// payload is the validated input, whose data now lists internal ids as physicalid.
			JSONObject responseJSON = resource.getMaturityGraphV2_internal(cntx,payload.toString());
			_log.debug("getMaturityGraphV2_internal (ms):" + (System.currentTimeMillis()-start) );
			_log.debug("getMaturityGraphV2_internal result:"+responseJSON.toString());

			start  = System.currentTimeMillis();


			//build the output 
			JSONObject outputJsonObject = new JSONObject();
			JSONArray outputArray = new JSONArray();
			JSONObject outputStatus = new JSONObject();
			if (!responseJSON.contains("data") ) 
				throw new Exception("ERROR: Incorrect output format: \"data\" not defined");
			JSONObject data = (JSONObject) responseJSON.get("data");
			JSONArray jObjects = data.getJSONArray("objects");
			JSONArray policies = data.getJSONArray("policies");

			//cache of next states per policy and state

			HashMap nextStatesCache = new HashMap();


			for (int i = 0; i < jObjects.length(); ++i) {
				String oid = null;
				String policyName = null;
				String maturityState = null;
				String coreType = null;

				StringList  nextStateList = new StringList();

				JSONObject jobject = jObjects.getJSONObject(i);
				// "id" takes precedence over "physicalid".
				if (jobject.contains("id")) oid = (String) jobject.get("id");
				else if (jobject.contains("physicalid")) oid = (String) jobject.get("physicalid");

				if (jobject.contains("policy")) policyName = (String) jobject.get("policy");
				if (jobject.contains("current")) maturityState = (String) jobject.get("current");
				coreType = null;

				if (jobject.contains("coretype")) coreType  = (String) jobject.get("coretype");

				nextStateList = getStatesFromPolicy(cntx, policies, nextStatesCache, policyName, maturityState,coreType);

				JSONObject outputObject = new JSONObject();
				// Output ids go back to external form, so "cid:A/branch:B" becomes "A:B".
				outputObject.put("id", CAAWebServicesUtil.checkAndConvertInternalCIDtoExternalCID(oid));
				outputObject.put("maturityState", maturityState);
				outputObject.put("policy", policyName);

				JSONArray nextStatesArray = new JSONArray();
				for (Iterator iterator = nextStateList.iterator(); iterator.hasNext();) {
					String nextState = (String) iterator.next();
					nextStatesArray.put(nextState);
				}
				outputObject.put("nextStates", nextStatesArray);
				outputArray.put(outputObject);
			}

			cntx.abort();

			outputStatus.put("code", 0);
			outputStatus.put("errorMessage", null);

			outputJsonObject.put("data", outputArray);
			outputJsonObject.put("status", outputStatus);

			_log.debug("returning outputJsonObject:"+outputJsonObject.toString());
			return Response.ok(outputJsonObject.toString()).build();

		}
		catch (FoundationException e) 
		{
			// FoundationException gives 403 and JsonWebApplicationException from authentication
			// gives 401. Anything else gives 500 with errorCode "1". All three use flat bodies.
			String entityError = "{ \"errorCode\": \"403\", \"errorMessage\": \"" +  e.getMessage() + "\" }";
			return Response.status(Response.Status.FORBIDDEN).entity(entityError).build();
		}
		catch(JsonWebApplicationException ex) {
			String entityError = "{ \"errorCode\": \"401\", \"errorMessage\": \"Missing or incorrect security context\" }";
			return Response.status(Response.Status.UNAUTHORIZED).entity(entityError).build();
		}
		catch(Exception ex) {
			String entityError = "{ \"errorCode\": \"1\", \"errorMessage\": \"" +  ex.getMessage() + "\" }";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(entityError).build();
		}
		finally{
			// Runs after early returns too, so no transaction stays open when the context is
			// closed.
			if (cntx != null){
				if (cntx.isTransactionActive()) 
					cntx.abort();
				cntx.close();
			}
		}
	}

	/**
	 * Returns the targets of transitions leaving maturityState, in graph order. For coreType
	 * "entity" the state just before it in the states array is put first as the demote target, but
	 * only if its visuorder is exactly one less. Example: states A(1), B(2), C(3), current B and
	 * transition B to C give [A, C]. coreType must not be null once the policy is found.
	 */
	private StringList getStatesFromPolicy(
			matrix.db.Context context,
			JSONArray policies,
			HashMap nextStatesCache,
			String policyName,
			String maturityState,
			String coreType) throws Exception {    	

		_log.entry();	
		StringList nextStateList = new StringList();
		// The cache lives for one request. The key includes coreType because entities get the
		// extra demote state, e.g. "T|P|B|entity".
		String key = context.getTenant() + "|" + policyName + "|" + maturityState + "|" + coreType;

		_log.debug("getStatesFromPolicy: key:" + key);
		// get the states from cache if possible
		StringList cachedStateList = (StringList) nextStatesCache.get(key);
		// otherwise look into the JSONObject of policies and compute these
		if (cachedStateList == null) {
			_log.debug("getStatesFromPolicy: nextstates not in cache");
			for (int i = 0; i < policies.length(); ++i) {

				JSONObject policyObject = policies.getJSONObject(i);
				if ( ((String) policyObject.get("name")).equals(policyName) ) {
					// found the policy, now find the target state for this state
					JSONObject maturityGraphObject = policyObject.getJSONObject("maturityGraph");
					JSONArray transitions = maturityGraphObject.getJSONArray("transitions");
					_log.debug("getStatesFromPolicy: jtransitions:" + transitions.length());
					for (int y = 0; y < transitions.length(); ++y) {
						JSONObject tranObject = transitions.getJSONObject(y);

						if ( ((String)tranObject.get("sourceState")).equals(maturityState) ) {
							_log.debug("getStatesFromPolicy: adding target:" + (String) tranObject.get("targetState"));
							nextStateList.add((String) tranObject.get("targetState"));
						}
					}
					// if the business object is entity then we will add 
					// the demote target state
					_log.debug("getStatesFromPolicy: coreType+ " + coreType);
					if ( coreType.equalsIgnoreCase("entity")) {
						int currentStateVisuOrder = -1;
						JSONObject jPrevState = null;
						JSONArray jStates =maturityGraphObject.getJSONArray("states");
						_log.debug("getStatesFromPolicy: jStates:" + jStates.length());
						for (int z = 0; z < jStates.length(); ++z) {	
							JSONObject curState = jStates.getJSONObject(z);

							if ( curState.get("stateSysName").equals(maturityState) ) {
								// we've selected our state use its visuorder and get the
								// previous value to get the prev state
								currentStateVisuOrder = (Integer) curState.get("visuorder");
								_log.debug("getStatesFromPolicy: found currentStateVisuOrder:" + currentStateVisuOrder);

								break;
							}
							jPrevState = curState;

						}
						if (jPrevState != null && currentStateVisuOrder > -1 ) {
							_log.debug("getStatesFromPolicy: jPrevState is not NULL,  its VisuOrder:" + (Integer)jPrevState.get("visuorder"));
							if ( ((Integer)jPrevState.get("visuorder")).intValue() == currentStateVisuOrder - 1 ) {
								_log.debug("found the previous state for demote");
								nextStateList.add(0, jPrevState.getString("stateSysName") );
							}	
						} else {
							_log.debug("WARNING: did not find previous state for demote");
						}
					}
				}
			}

			// cache now add it 
			nextStatesCache.put(key, nextStateList);
		}
		else {
			// The cached list itself is returned and shared by every object with the same key;
			// callers only read it.
			nextStateList = cachedStateList;
		}
		_log.exit();	
		return nextStateList;
	}



	/**
	 * Change maturity of business objects.
	 *  
	 * @param httpRequest HttpServletRequest object
	 * @param jsonPayload JSON data with array of object to change the maturity state
	 * @return JSON data with new maturity stated 
	 * @throws Exception
	 */
	@Path("/changeState")
	@POST
	@Consumes({MediaType.APPLICATION_JSON,"application/ds-json"})
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response changeState(@Context HttpServletRequest httpRequest, String jsonPayload)  throws Exception {

		matrix.db.Context cntx = null;
		JSONObject postData = null;
		JSONObject payload = null;
		String errorMessage = null;
		_log.trace("Entering @POST in changeState with input : {}",jsonPayload);
		ENOCollabTrackerObject collabObject = null;

		try {
			//output document
			JSONObject outputJsonObject = new JSONObject();
			JSONArray outputArray = new JSONArray();
			JSONObject outputStatus = new JSONObject();
			errorMessage = null;
			// These caches live for one request only.
			HashMap nextStatesCache = new HashMap();
			HashMap nextStatesResultCache = new HashMap();
			HashMap nextStatesSignatureCache = new HashMap();

			cntx = initializeContext(httpRequest);
			// Write transaction for maturityChange_internal; nothing is kept unless
			// commitWithCheck succeeds.
			cntx.start(true);   

			// init metrics
			collabObject = ENOCollabTracker.initCAAEvent(httpRequest,cntx);

			//extraction input buffer json obect and validation  to a JSONObject
			try {	
				postData = new JSONObject(jsonPayload);
			}catch(Exception e){
				return CAAWebServicesUtil.buildReturnResponse_ERR400001_noErrorReportArray(cntx,NLS_KEY_BASE,collabObject);
			}
			
			// Push data for metrics
			ENOCollabTracker.setInputMessage(collabObject, postData);

			//preparation JSONObject for MatrixResource input ( data attribute) 
			payload = buildPayloadObject(cntx, postData, "changeState");
			if (payload.contains("errorReport")) {
				return CAAWebServicesUtil.buildReturnResponse_ErrorFromPayload(payload,collabObject);
			}

			//call directly MatrixResouce
			MaturityResource resource = new MaturityResource();

			//preparation data input for  Matrix resource maturityChange_internal
			//based on the request type /maturity/changeState
			// get all the object and a map of objects with the next state

			JSONObject outputObject = new JSONObject();

			// _stateMap comes from validateMaturityData and maps each input id to its requested
			// nextState, or null when absent. A repeated id keeps only its last nextState. Records
			// follow HashMap order, not input order.
			HashMap nextStatesMap 		= (HashMap) payload.get("_stateMap");
			JSONObject currentNextState = new JSONObject();				
			JSONArray currentNextStateArray = new JSONArray();

			String id = "";

			Iterator it = nextStatesMap.keySet().iterator();
			while(it.hasNext()) {
				JSONObject currentRecord = new JSONObject();
				id = (String) it.next();
				if (id != null && id.length() > 0) {
					String key = id;
					// get the id of the object
					String oid = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(id);
					currentRecord.put("physicalid", oid); 
					String nextState = null;
					String signature = null;
					nextState = (String) nextStatesMap.get(key);
					// CID ids use the requested nextState as is, with an empty signature, so they
					// must supply nextState. Other ids get their target and signature from the
					// maturity graph.
					if (!LifecycleServices.isCID(oid)) {
						Map nextStateMap = getNextLogicalState(cntx, oid, nextState, nextStatesCache, nextStatesResultCache, nextStatesSignatureCache);
						nextState = (String) nextStateMap.get("tostate");
						signature = (String) nextStateMap.get("signature");
						currentRecord.put("fromstate", (String) nextStateMap.get("fromstate"));

					} else {
						signature = "";
					}
					// Thrown to reach the catch below, which answers 500 with LCERROR500001.
					if (nextState == null || nextState.isEmpty() || signature == null )
						throw new Exception("ERROR: Incorrect input format: unable to determine \"nextState\"");
					currentRecord.put("tostate", nextState); 
					currentRecord.put("signature", signature); 

				}
				currentNextStateArray.put(currentRecord);

			} // end while  object in the payload

			outputObject.put("data",currentNextStateArray);
			_log.debug("calling maturityChange_internal with payload:"+outputObject.toString());
			JSONObject responseJSON = resource.maturityChange_internal(cntx,outputObject.toString());
			// now commit and open a new transaction so that will pickup the maturity state in getAttributeMap constraints
			boolean result = cntx.commitWithCheck();
			if (result == false)
				throw new Exception("Commit failed");
			else
				cntx.start(false);

			// A status other than "success" gives code 1 and a 500 answer even though the change
			// is already committed. Each returned object is still listed in results.
			String status = responseJSON.getString("status");
			int code = 0;
			errorMessage = null;
			if ( status != null && status.compareTo("success") != 0) {
				code = 1;
				JSONArray jErrorArray = responseJSON.getJSONArray("report");
				if (jErrorArray != null) 
					errorMessage = jErrorArray.toString();
			}

			JSONArray jResultArray = responseJSON.getJSONArray("results");
			for (int i= 0; i < jResultArray.length(); ++i) {
				JSONObject result_record = jResultArray.getJSONObject(i);
				JSONObject output_record = new JSONObject();
				// Result ids go back to external form.
				output_record.put("id",  CAAWebServicesUtil.checkAndConvertInternalCIDtoExternalCID((String) result_record.get("physicalid")));
				output_record.put("maturityState", result_record.get("current"));
				outputArray.put(output_record);
			}
			cntx.abort();

			outputStatus.put("code", code);
			outputStatus.put("errorMessage", errorMessage);

			outputJsonObject.put("results", outputArray);
			outputJsonObject.put("status", outputStatus);  

			// Only a fully successful change answers 200 and sends the success metric.
			if (code == 0) {
				// Metric 
				ENOCollabTracker.finalyzeCheckSendCAAEvent(collabObject, outputJsonObject);		

				return Response.ok(outputJsonObject.toString()).build();
			}
			else {
				// Metric 
				ENOCollabTracker.finalyzeCheckSendCAAEventError(collabObject, outputJsonObject);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputJsonObject.toString()).build();
			}
		}
		catch (FoundationException e) 
		{
			// The exception message goes into the tenant parameter and becomes errorMessage.
			return CAAWebServicesUtil.buildReturnResponse_ERR403000_noErrorReportArray(e.getMessage(),collabObject);
		}
		catch(JsonWebApplicationException ex) {
			return CAAWebServicesUtil.buildReturnResponse_ERR401000_noErrorReportArray("Missing or incorrect security context",collabObject);
		}
		catch(Exception ex) {
			return CAAWebServicesUtil.buildReturnResponse_ERR500001_noErrorReportArray(ex.getMessage(),collabObject);
		}
		finally{
			if (cntx != null){
				if (cntx.isTransactionActive()) 
					cntx.abort();
				cntx.close();
			}
		}
	} //changeState

	/**
	 * build the input for directly using the corresponding JAXRS webservice 
	 * 
	 * @param cntx request context
	 * @param inputJsonObject JSONObject maps the content of JSON document receives as body via POST method
	 * @param operation the operation changeState or getNextStates
	 * @return in case input validated correctly returns JSONObject for  MaturityResource  ( data )
	 *         in case input validation has error then returns JSONObject with two attributes errorReport: with array of error
	 *                                                                          errorType:   
	 * @throws MatrixException
	 */
	private JSONObject buildPayloadObject(matrix.db.Context cntx,
			JSONObject inputJsonObject,
			String operation) throws MatrixException {
		// On success the input object itself is returned, already rewritten by validation. On
		// failure the returned object carries errorType and an errorReport array of {errorCode,
		// errorMessage, id}. Callers test for that errorReport.
		_log.entry(inputJsonObject);
		JSONObject payloadJsonObject = null;
		JSONArray payloadError = new JSONArray();
		try {
			String result = "LCOK";
			payloadJsonObject = inputJsonObject;

			Iterator iterator = payloadJsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// The only accepted top-level key is "data".
				if (keySet.contains(key) == false) {
					result = "LCERROR400001";
					break;
				}
			}
			if (result.equals("LCOK")) {
				result = validateMaturityData(cntx, payloadJsonObject, operation);
				if (result.equals("LCOK")) {
					return payloadJsonObject;
				}
			} 

			if (result.equals("LCERROR")) {
				JSONObject errorCodeJsonObject = null;
				@SuppressWarnings("unchecked") HashMap<String,ArrayList<String>> resultMap = (HashMap<String,ArrayList<String>>) payloadJsonObject.get("errorReport");
				String jsonErrorTypeValue = "Bad Request";
				// Only codes that carry ids are reported. An empty LCERROR400008 list sets "Not
				// Found", so a request failing only on unknown or relationship ids answers 404,
				// while any non-public type answers 400.
				for (String keyMap : resultMap.keySet()) {
					errorCodeJsonObject = new JSONObject();
					ArrayList<String> valueList =  resultMap.get(keyMap);
					if (valueList.size() < 1) {
						if ("LCERROR400008".equals(keyMap)) {
							jsonErrorTypeValue = "Not Found";
						}
					}
					else {
						String errorMessage = CAAWebServicesUtil.getErrorMessage(cntx, NLS_KEY_BASE, keyMap) ;    	
						errorCodeJsonObject.put("errorCode", keyMap);
						errorCodeJsonObject.put("errorMessage", errorMessage);
						errorCodeJsonObject.put("id", valueList);
						payloadError.put(errorCodeJsonObject);
					}			    		
				}
				payloadJsonObject.put("errorType", jsonErrorTypeValue);

			} else {
				// errorCode is always LCERROR400001 here; only the message follows the actual
				// result. For example, LCERROR400003 gives code LCERROR400001 with the 400003
				// text.
				String keyMap = "LCERROR400001";
				String errorMessage = CAAWebServicesUtil.getErrorMessage(cntx, NLS_KEY_BASE, result);
				JSONObject errorCodeJsonObject = new JSONObject();
				errorCodeJsonObject.put("errorCode", keyMap);
				errorCodeJsonObject.put("errorMessage", errorMessage);
				payloadError.put(errorCodeJsonObject);
				payloadJsonObject.put("errorType", "Bad Request");
			}
		}catch (FrameworkException fex) {
			_log.catching(fex);
			payloadJsonObject = new JSONObject();
			String keyMap = "LCERROR500002";
			String errorMessage = CAAWebServicesUtil.getErrorMessage(cntx, NLS_KEY_BASE, keyMap) + " "+fex.getMessage();
			JSONObject errorCodeJsonObject = new JSONObject();
			errorCodeJsonObject.put("errorCode", keyMap);
			errorCodeJsonObject.put("errorMessage", errorMessage);
			payloadError.put(errorCodeJsonObject);
			payloadJsonObject.put("errorType", "Bad Request");
		} catch ( Exception ex) 
		{
			_log.catching(ex);
			payloadJsonObject = new JSONObject();
			String keyMap = "LCERROR400001";
			String errorMessage = CAAWebServicesUtil.getErrorMessage(cntx, NLS_KEY_BASE, keyMap);
			JSONObject errorCodeJsonObject = new JSONObject();
			errorCodeJsonObject.put("errorCode", keyMap);
			errorCodeJsonObject.put("errorMessage", errorMessage);
			payloadError.put(errorCodeJsonObject);
			payloadJsonObject.put("errorType", "Bad Request");
		}
		payloadJsonObject.put("errorReport", payloadError);
		_log.exit(inputJsonObject);
		return payloadJsonObject;
	}
	/** 
	 * initialize context and authorization with the HttpServletRequest parameters
	 * 
	 * @param httpRequest
	 * @return DS.context
	 */

	private matrix.db.Context initializeContext(HttpServletRequest httpRequest) throws Exception     {
		// An authentication failure surfaces as JsonWebApplicationException, which callers answer
		// with 401. Locale and the CSRF check come from CAAWebServicesUtil.initalizeContext.
		String licensePlatform = null;
		//JsonWebApplicationException  obtain the security context       
		matrix.db.Context cntx  = getAuthenticatedContext(httpRequest,true);      
		//initilize the context from the http request attributes    
		CAAWebServicesUtil.initalizeContext(httpRequest, cntx);
		return cntx;
	}


	/**
	 * Returns fromstate, tostate and signature. With no requested state, the target is the state
	 * whose visuorder is one above the current one: states A "1", B "2", C "3" with current B give
	 * C. The signature is the first signature name on the transition from current to target, or ""
	 * when there is none or no such transition. Any exception is printed and swallowed, which
	 * leaves tostate and signature out; changeState then rejects the id.
	 */
	Map getNextLogicalState(
			matrix.db.Context context,
			String oid,
			String nextMaturityState,
			HashMap nextStatesCache,
			HashMap nextStatesResultCache, 
			HashMap nextStatesSignatureCache
			) throws Exception {


		_log.debug(">> getNextLogicalState = {}",oid);
		String _currentState = null;
		String finalNextState = null;

		HashMap resultMap = new HashMap();
		boolean isCID = LifecycleServices.isCID(oid);
		//converted from external oid to internal oid 
		oid = CAAWebServicesUtil.checkAndConvertExternalCIDtoInternalCID(oid);
		try {
			if (nextMaturityState == null) 
				nextMaturityState = "";

			DomainObject domMaturityDO = new DomainObject(oid);
			_currentState = domMaturityDO.select(context,"current");
			// For a CID, the state and policy are read from the branch instead of the object.
			if (isCID)
				_currentState = domMaturityDO.select(context,"branch.current");
			resultMap.put("fromstate", _currentState);

			String _policy = domMaturityDO.getPolicy(context).getName();
			if (isCID) _policy = domMaturityDO.select(context,"branch.policy");
			// build the cache key
			String key = context.getTenant() + "|" + _policy + "|" + _currentState;

			// check if we already have a signature
			String currentState = nextMaturityState;
			String s_key = null;
			String signature = null;
			// A signature already cached for this exact transition skips the graph lookup.
			if (currentState != null && !currentState.isEmpty()) {
				s_key = context.getTenant() + "|" + _policy + "|" + _currentState + "|" + currentState;
				signature = (String) nextStatesSignatureCache.get(s_key);

			}

			// no signature or no following state try to get one
			if (currentState == null || currentState.isEmpty() || signature == null) {


				MaturityResource resource = new MaturityResource();

				JSONObject mapResult = new JSONObject();
				JSONObject mGraph = null;
				// build the input and run the call, currentState contains the final target state
				if (currentState == null || currentState.isEmpty() )  {
					// try to see if we have the transaction in the cache

					currentState = (String) nextStatesCache.get(key);
					// otherwise look into the JSONObject of policies and compute these
					if (currentState == null) {
						resource.getMaturityInfo(context, domMaturityDO,mapResult);
						mGraph = mapResult.getJSONObject("maturityGraph");
						JSONArray jStates =mGraph.getJSONArray("states");
						_log.debug("maturityInfo response = {}",mapResult.toString());
						int currentStateVisuOrder = -99;

						// The current state must come before its successor in the states array. If
						// current is the last state nothing matches, and the target stays null.
						for (int z = 0; z < jStates.length(); ++z) {	
							JSONObject curState = jStates.getJSONObject(z);
							String stateSysName = curState.getString("stateSysName");
							// if the visuorder is the next one then pick it
							if (Integer.parseInt(curState.getString("visuorder")) == currentStateVisuOrder + 1 ) {

								currentState = stateSysName;
								nextStatesCache.put(key,currentState);
								break;
							}
							// update the current state visu order
							if (_currentState.equals(stateSysName)) 
								currentStateVisuOrder = Integer.parseInt(curState.getString("visuorder"));

						}	
					}	
				} else 
					_log.debug("using target state from input:"+currentState);

				// now we manage to get the next stat
				String sigKey = context.getTenant() + "|" + _policy + "|" + _currentState + "|" + currentState;

				if (nextStatesSignatureCache.containsKey(sigKey) == false) {
					if (mGraph == null) {
						resource.getMaturityInfo(context, domMaturityDO, mapResult);    	
						mGraph = mapResult.getJSONObject("maturityGraph");
					}
					JSONArray jTransitions = mGraph.getJSONArray("transitions");
					// now we have the next state select the signature
					int id = 0;
					for (id = 0; id < jTransitions.length(); ++id) {
						JSONObject curTransition = jTransitions.getJSONObject(id);
						String targetState = curTransition.getString("targetState");
						String sourceState = curTransition.getString("sourceState");
						if (targetState.equals(currentState) && sourceState.equals(_currentState)) {
							JSONArray jSignatures = curTransition.getJSONArray("signatures");
							if (jSignatures.length() > 0)
								signature = jSignatures.getJSONObject(0).getString("name");
							else 
								signature = "";
							break;
						}

					}
					// no matching transition: default to an empty signature
					if (signature == null) signature = "";
					// cache the signature into the HashMap
					nextStatesSignatureCache.put(sigKey, signature);


				}
				else {
					// get it from cache and stay
					signature = (String) nextStatesSignatureCache.get(sigKey);
				}


			} // end else nextmaturitystate valid

			finalNextState = currentState;

			resultMap.put("tostate", finalNextState); 
			resultMap.put("signature", signature); 


		}
		catch(Exception e){
			e.printStackTrace();
		}

		_log.debug("<< getNextLogicalState - resultMap = {}",resultMap);

		return resultMap;
	}



	/**
	 * Validate input parameters for getMaturityGraphV2_internal
	 * @param cntx request context
	 * @param inputJSON JSONObject maps the content of JSON document receives as body via POST method
	 * @param operation 
	 * @return  consistent output errorCode 
	 */
	@SuppressWarnings({ "rawtypes"})
	public static String validateMaturityData(matrix.db.Context cntx,JSONObject inputJSON,String operation) throws Exception {
		// Unlike CAAWebServicesUtil.validateData, source is not compared and the id format is not
		// checked. "identifier" wins over "id" whatever the key order, and nextState is accepted
		// only for changeState. Any element using "identifier" sets _useObjectReference on the
		// whole input.
		_log.entry(inputJSON);
		String errorCode = "LCOK";
		JSONArray payloadArray = null;
		try {
			payloadArray = inputJSON.getJSONArray("data");
		} catch (Exception e) {
			return "LCERROR400002"; 
		}
		List<String> _referencesIds = new ArrayList<String>() ;
		HashMap<String,String> stateByObject = new HashMap<String,String>();
		try {
			for (int i=0;i < payloadArray.length(); ++i) {   	
				boolean _useObjectReference = false;
				boolean _mandatoryAttribute = false;
				JSONObject jData = (JSONObject) payloadArray.getJSONObject(i);
				Iterator iterator = jData.keys();
				String currentValue = null;
				String nextStateValue = null;
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (key.equals("id")) {
						if (!_useObjectReference ) {
							currentValue = jData.getString("id");
							_mandatoryAttribute = true;
						}
					} else if (key.equals("identifier")) {
						currentValue = jData.getString("identifier");
						_useObjectReference = true;
						inputJSON.put("_useObjectReference", _useObjectReference);
						_mandatoryAttribute = true;
					} else if (key.equals("source")) {
					} else if (key.equals("type")) {
					} else if (key.equals("relativePath") ) {
					} else if ( key.equals("nextState") ) {
						if (operation.equals("changeState"))
							nextStateValue = jData.getString("nextState");
						else
							return "LCERROR400001";  
					}

					else {    
						return "LCERROR400001";
					}    		        
				}
				if (_mandatoryAttribute == false)
					return "LCERROR400006";

				if (currentValue == null || currentValue.trim().length() == 0)
					return "LCERROR400003";
				_referencesIds.add(currentValue);
				stateByObject.put(currentValue, nextStateValue);
			}
		} catch (Exception ex) {
			// The exception's message is returned in place of an error code, and
			// buildPayloadObject reports it under LCERROR400001.
			return ex.getLocalizedMessage();
		} 
		if (_referencesIds.size() < 1 ) 
			return "LCERROR400002";


		// Keyed by the raw input id. A repeated id keeps its last nextState, while _referencesIds
		// keeps every occurrence.
		inputJSON.put("_stateMap", stateByObject);


		errorCode = CAAWebServicesUtil.validateInputTypesFromIDs(cntx, _referencesIds, inputJSON);

		return errorCode;		

	} 


}
