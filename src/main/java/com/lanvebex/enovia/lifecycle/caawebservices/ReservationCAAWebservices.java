/*
 * Serves two POST endpoints under /reservation that reserve or release a list of objects, both
 * handing off to reservation_Internal with a boolean flag. The internal method authenticates a
 * context and opens a transaction. It then has buildPayloadObject check the JSON body, gathers the
 * physicalid values from the data array, and calls reserveUnreserve on a lock services class
 * loaded by reflection. After a commit it opens a second transaction to build one result per id,
 * then aborts it. Failures become JSON error bodies, and the finally block aborts any transaction
 * left open.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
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
import jakarta.ws.rs.core.Response.Status;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/reservation")
public class ReservationCAAWebservices extends RestService  {

	/**
	 * Writes under the logger name LifecycleCAAWebservices rather than under this class's name.
	 */
	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleCAAWebservices");
	
	/**
	 * Keys written into each per-id result object.
	 */
	private static final String _RESERVED = "reserved";
	private static final String _RESERVEDBY = "reservedBy";
	private static final String AFFIX = "affix";
	
	/**
	 * The only top-level payload keys accepted; any other key makes buildPayloadObject reject the
	 * request with NO_CAPS_VALUE.
	 */
	private static final String [] KEYS = {"data" , AFFIX};
	private static final Set<String> keySet = new HashSet<String>(Arrays.asList(KEYS));
	
	private static final String NLS_KEY_BASE = "lifecycle.CAAReserve.error.";

	@SuppressWarnings("unchecked")
	@POST
	@Path("/reserve")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response reserve( @Context HttpServletRequest request,  String inputJsonString) throws Exception 
	{
		// true selects the reserve branch of reservation_Internal, so each result reports
		// reserved=true and the current user.
		Response response = reservation_Internal(request,inputJsonString, true);

		return response;
	}
	
	@SuppressWarnings("unchecked")
	@POST
	@Path("/unreserve")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response unreserve( @Context HttpServletRequest request,  String inputJsonString) throws Exception 
	{
		// false selects release, so each result reports reserved=false and an empty reservedBy.
		Response response = reservation_Internal(request,inputJsonString, false);
		return response;
	}
	
	@SuppressWarnings("unchecked")
	public Response reservation_Internal( @Context HttpServletRequest request,  String inputJsonString, boolean reserve)
			throws Exception 
	{
		_log.trace("Entering @POST in reservation_Internal with input : {}",inputJsonString);

		JSONObject payloadObject = null;
		Response response = null;
		JSONObject responseData = null;
		JSONObject status = null;
		JSONArray results = null;
		matrix.db.Context context = null;

		try 
		{
			responseData = new JSONObject();
			results = new JSONArray();
			status = new JSONObject();

			// The context must be authenticated and started before buildPayloadObject runs,
			// because validation and message lookup both use it.
			context = initializeContext(request);
			//Start context and transaction to validate the payload
			context.start(true);

			payloadObject = buildPayloadObject(context, inputJsonString);
			// Returns early with the validation error; the transaction opened just above is closed
			// by the abort in the finally block.
			if (payloadObject.contains("errorReport")) {
				response = CAAWebServicesUtil.buildErrorReturnResponse(payloadObject);
				return response;
			}

			JSONArray arrayObject = payloadObject.getJSONArray("data");
			StringList physicalidList = new StringList();
			// The order of physicalidList follows the data array, and the results below are
			// written in that same order.
			for (int j = 0; j < arrayObject.length(); j++) {
				JSONObject physicalidObject = arrayObject.getJSONObject(j);
				physicalidList.add (physicalidObject.getString("physicalid"));
			}

			//The lock services class is resolved by reflection at runtime
			Class reflectdemo = Class.forName("com.lanvebex.lockServices.rest.v1.ENOLockServicesRest");

			Object t = reflectdemo.newInstance();
			// The lookup needs the exact parameter types Context, boolean and List; if the class
			// or method cannot be found, the generic handler answers with a 500.
			Method m = reflectdemo.getMethod("reserveUnreserve", matrix.db.Context.class, boolean.class, List.class);
			// Only the emptiness of the returned map is checked. An empty map produces one result
			// per id, while a non-empty map leaves results empty and status code still 0.
			HashMap retval = (HashMap) m.invoke(t, context, reserve, physicalidList);

			// A false return is turned into an exception so that the 500 handler reports it.
			if (!context.commitWithCheck()) {
				throw new Exception("Commit failed");
			}

			// The first transaction was committed, so a new one is started before the user is read
			// and ids are converted.
			context.start(false);
			if (retval.isEmpty()) {
				for (String physid : (List<String>)physicalidList) {
					JSONObject resultObject = new JSONObject();
					// Ids go through checkAndConvertInternalCIDtoExternalCID before being
					// returned.
					resultObject.put("id", CAAWebServicesUtil.checkAndConvertInternalCIDtoExternalCID(physid));
					if (reserve) {
						resultObject.put(_RESERVED, true);
						resultObject.put(_RESERVEDBY, context.getUser());
					}else {
						resultObject.put(_RESERVED, false);
						resultObject.put(_RESERVEDBY, "");					}
					results.put(resultObject);	
				}
			}
			// Nothing is written while the results are built, so this transaction is aborted
			// rather than committed.
			context.abort();
			
			//Build response
			status.put("code", 0);
			// On success the status is code 0 with a null errorMessage.
			status.put("errorMessage", (String) null);

			responseData.put("results", results);
			responseData.put("status", status);

			response = Response.ok(responseData.toString()).build();

		} 
		catch (FoundationException fe) 
		{
			// Puts the exception message into the JSON text and returns 403.
			String errMsg = "{ \"errorCode\": \"403\", \"errorMessage\": \""+fe.getMessage()+"\" }";
			response = Response.status(Status.FORBIDDEN).entity(errMsg).build();

		}
		catch (JsonWebApplicationException e) 
		{
			// Any JsonWebApplicationException is reported as a missing or incorrect security
			// context with 401.
			String errMsg = "{ \"errorCode\": \"401\", \"errorMessage\": \"Missing or incorrect security context\" }";
			response = Response.status(Status.UNAUTHORIZED).entity(errMsg).build();

		}   
		catch( Exception e) 
		{
			// Every other exception becomes a 500 with errorCode 1, including the commit failure
			// and reflection errors.
			String errMsg = "{ \"errorCode\": \"1\", \"errorMessage\": \""+e.getMessage()+"\" }";
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(errMsg).build();
		}
		finally
		{
			try {
				// Covers the early validation return and any exception raised before the commit,
				// when the update transaction is still open.
				if (context != null && context.isTransactionActive()) {
					context.abort();
				}
			} catch (MatrixException me) {
				_log.catching(me);
			}
		}

		return response;
	}


	/**
	 * Error code used for unknown top-level keys and for payloads that fail to parse.
	 */
	private String NO_CAPS_VALUE = "LCERROR400001";

	/**
	 * Method to validate each elements in the payload string and converting to JSON object if validation passes.
	 * @param inputJsonString
	 * @return the payload object, or an object carrying an error report
	 * @throws MatrixException
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildPayloadObject(matrix.db.Context context, String inputJsonString) throws MatrixException {
		_log.entry(inputJsonString);

		JSONObject return_Object = null;
		JSONArray errorArray = new JSONArray();

		HashMap<String, ArrayList<String>> eMap = null; 
		try {
			String resultOutputValidateData = "LCOK";
			// Malformed JSON throws here and lands in the last catch, which gives a Bad Request
			// with NO_CAPS_VALUE.
			return_Object = new JSONObject(inputJsonString);
			//Validate for unwanted keys
			Iterator<String> it = return_Object.keys();
			while (it.hasNext()) {
				String key = it.next();
				// Stops at the first unknown key. For example, {"data":[],"extra":1} sets
				// NO_CAPS_VALUE, and validateData is never called.
				if (!keySet.contains(key)) {
					resultOutputValidateData = NO_CAPS_VALUE;
					break;
				}
			}

			if (resultOutputValidateData.equals("LCOK")) {				
				// LCOK returns the payload unchanged with no errorReport key. LCERROR goes to the
				// detailed branch, and any other code goes to the else branch.
				resultOutputValidateData = CAAWebServicesUtil.validateData(context, return_Object);
				if (resultOutputValidateData.equals("LCOK")) {
					return return_Object;
				}
			}
			if ((resultOutputValidateData.equals("LCERROR"))) {
				// The code expects a map under errorReport whose keys are error codes and whose
				// values are lists of ids.
				eMap = (HashMap) return_Object.get("errorReport");
				String errorType = "Bad Request";
				for (String key: eMap.keySet()) {
					JSONObject errorObject = new JSONObject();
					ArrayList<String> ent = (ArrayList) eMap.get(key);
					// An error code with an empty id list adds no error object.
					if (ent.size()<1) {
						if (key == "LCERROR400008") {
							errorType = "Not Found";
						}
						continue;
					}
					String errorMessage =  CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, key);
					errorObject.put("errorCode", key);
					errorObject.put("errorMessage", errorMessage);
					errorObject.put("id", ent);
					errorArray.put(errorObject);
				}
				return_Object.put("errorType", errorType);
			}else {
				// The reported errorCode is always NO_CAPS_VALUE, while the message text is looked
				// up from the code that validation actually returned.
				String keyError = NO_CAPS_VALUE;
				String errorMessage =  CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, resultOutputValidateData);
				JSONObject errorObject = new JSONObject();	
				errorObject.put("errorCode", keyError);
				errorObject.put("errorMessage", errorMessage);
				errorArray.put(errorObject);
				return_Object.put("errorType", "Bad Request");
			}			
		} catch (FrameworkException fe) {
			_log.catching(fe);
			String keyError = "LCERROR500002";
			return_Object = new JSONObject();	
			JSONObject errorObject = new JSONObject();		
			String errorType = "Internal";
			String errorMessage =  CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, keyError) + " " + fe.getMessage();

			// A framework message containing 4000036 is reported as LCERROR404000 Not Found; any
			// other framework error stays LCERROR500002 Internal. In both cases the exception text
			// is appended to the message.
			if (fe.getMessage().contains("4000036")) {
				keyError = "LCERROR404000";
				errorType = "Not Found";
				errorMessage =  CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, keyError) + " " + fe.getMessage();
			}
			errorObject.put("errorCode", keyError);
			errorObject.put("errorMessage", errorMessage);
			errorArray.put(errorObject);
			return_Object.put("errorType", errorType);
		} catch (Exception fe) {
			_log.catching(fe);
			return_Object = new JSONObject();	
			String keyError = NO_CAPS_VALUE;
			String errorMessage =  CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, keyError);
			JSONObject errorObject = new JSONObject();		
			errorObject.put("errorCode", keyError);
			errorObject.put("errorMessage", errorMessage);
			errorArray.put(errorObject);
			return_Object.put("errorType", "Bad Request");
		}
		// Every failure path ends here, replacing any errorReport with the error array;
		// reservation_Internal detects failure by the presence of this key.
		return_Object.put("errorReport", errorArray);
		_log.exit(return_Object);
		return return_Object;
	}

	private matrix.db.Context initializeContext(HttpServletRequest request) throws Exception
	{
		matrix.db.Context context = null;
		// The second argument is passed as true; CAAWebServicesUtil then fills in further request
		// settings on the context.
		context = getAuthenticatedContext(request, true);
		CAAWebServicesUtil.initalizeContext(request, context);
		return context;
	}

}
