/*
 * Serves REST endpoints under /maturity that change the lifecycle state of objects and describe
 * the state graphs of their policies. A promote, demote or change request goes through
 * LifecycleCommandManager.FilterObjectsByImplementation, which groups the input objects by
 * implementation class name. Each group is passed to that class, loaded by reflection, and the
 * status, results and reports of all groups are merged into one status/results/report reply. Graph
 * requests read states, transitions, signatures, colors and display names, filter out hidden
 * states, and use static caches for type names, icons and state orders that all instances share.
 * Changed objects are then logged as change actions and, for CID objects, published as events.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityItf;
import com.lanvebex.lifecycle.services.ChangeAction;
import com.lanvebex.lifecycle.services.DurationChecker;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.lifecycle.services.PolicyBusSignature;
import com.lanvebex.lifecycle.services.PolicyState;
import com.lanvebex.lifecycle.services.PolicyStateBranch;
import com.lanvebex.lifecycle.services.PolicyStateBranchList;
import com.lanvebex.lifecycle.services.PolicyStateList;
import com.lanvebex.lifecycle.utils.Transaction;
import com.lanvebex.message.MessageConnector;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.CacheUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.framework.lifecycle.InfoState;
import com.matrixone.apps.framework.lifecycle.LifeCyclePolicyDetails;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;
import com.matrixone.vplm.LifecycleTopology.LifecycleCustoHandler;
import com.matrixone.vplm.LifecycleTopology.TransitionCustoExchange;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.management.ManagementFactory;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.MQLCommand;
import matrix.db.Signature;
import matrix.db.State;
import matrix.db.StateBranch;
import matrix.db.StateList;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Instance state is limited to the logger, typeDicoMap and baseURL, which the graph endpoints
 * overwrite on each call. The caches that outlive a request are the static maps further down, and
 * every endpoint builds its own matrix context through getMatrixContext.
 */
@Path("/maturity")
public class MaturityResource extends RestService {

	/**
	 * Shared marker passed to most entry and debug log calls; it is public, so code outside the
	 * class can reach it.
	 */
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private final XLogger _logger = XLoggerFactory.getXLogger("ENOLifecycleWebServices");
	private HashMap typeDicoMap = new HashMap();

	// Cached display information of a policy state
	private class MaturityState {
		/**
		 * getStatesAttr_internal and getStateUserName cast each element of a cached CacheUtil list
		 * to this type. getStatesAttrFromPolicy fills the same four values that it also writes to
		 * JSON.
		 */
		private String stateSysName;
		private String stateUserName;
		private String activeColor;
		private String inactiveColor;

		public String getStateSysName() {
			return stateSysName;
		}

		public void setStateSysName(String stateSysName) {
			this.stateSysName = stateSysName;
		}

		public String getStateUserName() {
			return stateUserName;
		}

		public void setStateUserName(String stateUserName) {
			this.stateUserName = stateUserName;
		}

		public String getActiveColor() {
			return activeColor;
		}

		public void setActiveColor(String activeColor) {
			this.activeColor = activeColor;
		}

		public String getInactiveColor() {
			return inactiveColor;
		}

		public void setInactiveColor(String inactiveColor) {
			this.inactiveColor = inactiveColor;
		}
	}

	/**
	 * POST /maturity/promote. The payload's data array lists objects by physicalid, and the reply
	 * carries the status, results and report that maturityPromote_internal returns. Any exception
	 * becomes an error response through LifecycleServices.getResponseFromException. The collab
	 * tracker event opened at the start is closed either with the output or as an exception.
	 */
	@POST
    @Path("/promote")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
	public Response maturityPromote(@Context HttpServletRequest request, String payload) throws Exception {
		matrix.db.Context context;
		ENOCollabTrackerObject eObj=null;
		Response res=null;
		JSONObject outJson = null;
		try {
			// Context creation sits inside the outer try, so an authentication or connection
			// failure still produces an error response; eObj is still null when that happens.
			context = getMatrixContext(request);
			_log("maturityPromote - context:(%s/%s)", context.getUser(), context.getRole());
			
			// Initialize metrics
			eObj = ENOCollabTracker.initEvent(request, context);
			
			// The inner try/finally sends a background notification once the timer exists, whether
			// the promote succeeded or threw.
			DurationChecker duration = null;
			try {
				duration = new DurationChecker();
				JSONObject inputJson = new JSONObject(payload);
				// Set input message in metric Object
				ENOCollabTracker.setInputMessage(eObj,inputJson);
				ArrayList<String> physicalIds=new ArrayList<String>();
				if (inputJson.contains("data")) {
					JSONArray dataArray = (JSONArray) inputJson.get("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonObject = dataArray.getJSONObject(i);
						if (jsonObject.contains("physicalid")) {
							String physicalId = (String) jsonObject.get("physicalid");
							if (physicalId != null && physicalId.length() > 0) {
								physicalIds.add(physicalId);
							}
						}
				}}
				
				// maturityPromote_internal parses the payload again on its own; the inputJson
				// parsed here only feeds the tracker and the id scan above.
				outJson = maturityPromote_internal(context, payload);
				
				// Set output message and metrics pre-treatment
				ENOCollabTracker.finalyzeCheckSendEvent(eObj,outJson);
				return Response.ok(outJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				_logger.catching(e);
				res = LifecycleServices.getResponseFromException(e);
				
				// Send metrics in case of exception
				ENOCollabTracker.finalyzeCheckSendEventException(eObj);
				
				return res;
			} finally {
				// Success needs three things: no error response was built, an output exists, and
				// its status is not failure. One failing implementation group therefore reports
				// the whole call as Failure. This block runs after the return value has been
				// computed.
				boolean success = false;
				if (res == null && outJson != null && !((String) outJson.get("status")).equals("failure"))
					success = true;
				if (duration != null) {
					// The elapsed-time checker, the raw payload and the outcome are forwarded with
					// the ChangeMaturity command tag.
					NotificationServices.sendBackgroundNotificationIf(context, request, payload, duration,
							NotificationServices.BackgroundNotificationCommand.ChangeMaturity,
							success ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure);
				}
			}
		} catch (Exception e) {
			_logger.catching(e);
			
			// Send metrics in case of exception
			ENOCollabTracker.finalyzeCheckSendEventException(eObj);
			
			return LifecycleServices.getResponseFromException(e);
		}
	}
	
	/**
	 * Runs a promote for an already accepted payload. Each entry of the filter's results names an
	 * implementation class and its objects, and getData builds that class's input. Statuses are
	 * folded, so one failing group turns the overall status to failure, while the results and
	 * reports of all groups are concatenated in group order. Change-action logging and event
	 * sending happen only when filtering itself succeeded.
	 */
	public JSONObject maturityPromote_internal(matrix.db.Context context, String payload)
			throws Exception {
		JSONObject input_JSON = new JSONObject(payload);
		JSONObject inputObjects_JSON = null;
		JSONObject outputJSONImplems = null;

		inputObjects_JSON = LifecycleCommandManager.FilterObjectsByImplementation(context, input_JSON, "ChangeMaturity");
		JSONArray resultsArray = (JSONArray) inputObjects_JSON.get("results");
		// status starts as the filter's own status; the loop below can only move it to failure,
		// never back.
		String status = (String) inputObjects_JSON.get("status");
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		// When filtering fails, its report is returned as is, no implementation runs and results
		// stays empty.
		if (status.equals("failure")) {
			report = (JSONArray) inputObjects_JSON.get("report");
		} else {
			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject implemObject = resultsArray.getJSONObject(i);
				String implemClassName = implemObject.getString("implementation");
				JSONObject data = getData(implemObject, input_JSON, implemClassName);

				outputJSONImplems = launchPromote(implemClassName, data, context);
				// A group reply without a status key counts as success, as isSuccess decides.
				if (!isSuccess(outputJSONImplems))
					status = "failure";
				// getResult re-reads each returned object's state from the database, so the reply
				// shows the stored state after the change rather than what the implementation
				// reported.
				results = joinJSONArrays(results, getResult(outputJSONImplems, context));
				report = joinJSONArrays(report, getReport(outputJSONImplems, context));
			}
			// log and notify results
			logChangeAction(context, input_JSON, results);
			sendEvents(context, input_JSON, results);
		}
		// Manage Result
		_log("maturityPromote - done");
		JSONObject outJson = new JSONObject();
		outJson.put("status", status);
		outJson.put("results", results);
		outJson.put("report", report);
		return outJson;
		
	}
	
	/**
	 * Promotes the given ids toward nextState without a REST request. Ids that do not exist are
	 * skipped with a debug log, and the rest become {physicalid, tostate} entries filtered by
	 * implementation as in maturityPromote_internal. Each group then calls Promote_Xtended with
	 * targetState set. The "CSV" product license is required; without it the reply is a failure
	 * whose single report entry carries the localized error and every existing id. Any exception
	 * is caught and turned into a failure reply with empty results and report, so callers never
	 * see it thrown.
	 */
	public JSONObject promote_Xtended(matrix.db.Context context, List<String> physicalIds, String nextState)
			throws Exception {
	    		try {
	      
	      JSONObject finalData = null;
	      JSONObject obj;
	      JSONObject internalObj;

	      // objArray is the promote input; internalArray holds only the ids and is used only in
	      // the license error report.
	      JSONArray objArray = new JSONArray();
	      JSONArray internalArray = new JSONArray();
			for (String pid: physicalIds) {
				    	  if(!BusinessObject.exists(context, pid)) { _logger.debug("##################### promote_Xtended: invalid PID : "+pid);continue;}
				        
				        obj = new JSONObject();
				        obj.put("physicalid",pid);
				        obj.put("tostate",nextState);
				        objArray.put(obj);

				        internalObj = new JSONObject();
				        internalObj.put("physicalid",pid);
				        internalArray.put(internalObj);
				      }
				        // Create input
				        finalData = new JSONObject();
				        finalData.put("data", objArray);
				      // Re-parsed from its text form, so the filter receives a freshly parsed
				      // object.
				      JSONObject inputPromote = new JSONObject(finalData.toString());
				      
				    		JSONObject inputObjects_JSON = null;
						JSONObject outputJSONImplems = null;
	
						inputObjects_JSON = LifecycleCommandManager.FilterObjectsByImplementation(context, inputPromote, "ChangeMaturity");
						JSONArray resultsArray = (JSONArray) inputObjects_JSON.get("results");
						String status = (String) inputObjects_JSON.get("status");
						String strData = inputObjects_JSON.toString();
						_logger.debug("############ promote_Xtended : filteredDataString = "+strData);
						JSONArray results = new JSONArray();
						JSONArray report = new JSONArray();
						if (status.equals("failure")) {
							report = (JSONArray) inputObjects_JSON.get("report");
						} else {
			      String[] products = {"CSV"};
			      String[] licResults;
			      boolean licenced = false;
			      // The license counts as granted as soon as any returned entry equals true,
			      // ignoring case. A MatrixException from the check leaves it ungranted.
			      try {
					licResults = LicenseUtil.validateProducts(context, products);
					for (String results0 : licResults) {
						_logger.debug("############ promote_Xtended : licResults[0] = "+results0);
						licenced = "true".equalsIgnoreCase(results0);
						if(licenced)
							break;
					}
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			    
			    // The license check runs only after filtering succeeded, so a filter failure
			    // reports its own errors even to users without the license.
			    if ( false == licenced )
			    {
			    	//Message error display - Pop-up
				        JSONObject errorObj = new JSONObject();
				        errorObj.put("status","failure");
				        
				        String strErrMsg = NLSHelper.getNLSStringS("lifecycle_promote_xtended.error.license", context);
				        _logger.debug("############ promote_Xtended : NO CSV License");
				        _logger.debug("############ promote_Xtended: CSV Error : " + strErrMsg);
				        errorObj.put("results", new JSONArray());
				        JSONObject errJsonObj = new JSONObject();
				        errJsonObj.put("error",strErrMsg);
				        errJsonObj.put("physicalids", internalArray);
				        JSONArray errArray = new JSONArray();
				        errArray.put(errJsonObj);
				        errorObj.put("report", errArray);
				        
						return errorObj;
			    }
							for (int i = 0; i < resultsArray.length(); i++) {
								JSONObject implemObject = resultsArray.getJSONObject(i);
								String implemClassName = implemObject.getString("implementation");
								JSONObject data1 = getData(implemObject, inputPromote, implemClassName);
	
								// Unlike launchPromote, the target state is passed explicitly and
								// written into each group's data as targetState.
								outputJSONImplems = launchPromote_Xtended(implemClassName, data1, nextState, context);
								if (!isSuccess(outputJSONImplems))
									status = "failure";
								results = joinJSONArrays(results, getResult(outputJSONImplems, context));
								report = joinJSONArrays(report, getReport(outputJSONImplems, context));
							}
							// log the results
							logChangeAction(context, inputPromote, results);
						}
						// Manage Result
						_log("maturityPromote - done");
						JSONObject outJson = new JSONObject();
						outJson.put("status", status);
						outJson.put("results", results);
						outJson.put("report", report);
						return outJson;
		}catch (Exception e) {
			e.printStackTrace();
			_log("maturityPromote - failure");
			JSONObject outJson = new JSONObject();
			JSONArray results = new JSONArray();
			JSONArray report = new JSONArray();
			outJson.put("status", "failure");
			outJson.put("results", results);
			outJson.put("report", report);
			return outJson;
		}
	}

	/**
	 * Handles requests whose entries name a target tostate in either direction. Each group's
	 * entries are sorted by the sign of getRequestType into promote, demote and no-op lists; that
	 * group's promotes run before its demotes. No-op entries go into results without touching the
	 * objects. Example: with states A, B, C at positions 0, 1, 2 and an object in B, tostate C
	 * goes to promote, A to demote and B to no-op, unless the object is a non-CID PLMEntity, which
	 * always promotes.
	 */
	public JSONObject maturityChange_internal(matrix.db.Context context, String payload)
			throws Exception {
		JSONObject input_JSON = new JSONObject(payload);
		
		JSONObject inputObjects_JSON = null;
		JSONObject outputJSONImplems = null;

		inputObjects_JSON = LifecycleCommandManager.FilterObjectsByImplementation(context, input_JSON, "ChangeMaturity");
		JSONArray resultsArray = (JSONArray) inputObjects_JSON.get("results");
		String status = (String) inputObjects_JSON.get("status");
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		if (status.equals("failure")) {
			report = (JSONArray) inputObjects_JSON.get("report");
		} else {

			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject implemObject = resultsArray.getJSONObject(i);
				String implemClassName = implemObject.getString("implementation");
				JSONObject data = getData(implemObject, input_JSON, implemClassName);
				JSONArray promoteJSONarray = new JSONArray();
				JSONArray demoteJSONarray = new JSONArray();
				JSONArray noopsJSONArray = new JSONArray();
				// A group without a data key contributes nothing. An exception from getRequestType
				// for an unknown or non-adjacent target propagates and ends the whole request,
				// including groups not yet processed.
				if(data.contains("data")) {
					JSONArray implementationData = data.getJSONArray("data");
					if(implementationData!=null) {
						for(int j=0; j<implementationData.length(); j++) {

							JSONObject element = implementationData.getJSONObject(j);
							if(element!=null && element.contains("physicalid")) {
								String physicalId = element.getString("physicalid");
								if(physicalId!=null) {
									// A null tostate makes getRequestType return 0, so such an
									// entry lands in the no-op list.
									String tostate = element.getString("tostate");
									int demoteOrPromote = getRequestType(context, physicalId, tostate);
									if (demoteOrPromote < 0) {
										demoteJSONarray.put(element);									
									}
									else if (demoteOrPromote > 0) 
										promoteJSONarray.put(element);
									// target equals current state: nothing to do
									else
										noopsJSONArray.put(element);
								}
							}
						}
					}
						_logger.debug("# to demote:"+demoteJSONarray.length());
						_logger.debug("# to promote:"+promoteJSONarray.length());


						if(promoteJSONarray.length()>0) {
							JSONObject promoteJSONdata = new JSONObject();
							promoteJSONdata.put("data", promoteJSONarray);
							// The group's options array is forwarded unchanged to both the promote
							// call and the demote call.
							if (data.contains("options"))
								promoteJSONdata.put("options", data.getJSONArray("options"));
							outputJSONImplems=launchPromote(implemClassName, promoteJSONdata, context);
							if (!isSuccess(outputJSONImplems))
								status = "failure";
							results = joinJSONArrays(results, getResult(outputJSONImplems, context));
							report = joinJSONArrays(report, getReport(outputJSONImplems, context));
						}
						if(demoteJSONarray.length()>0) {
							JSONObject demoteJSONdata = new JSONObject();
							demoteJSONdata.put("data", demoteJSONarray);
							if (data.contains("options"))
								demoteJSONdata.put("options", data.getJSONArray("options"));

							outputJSONImplems=launchDemote(implemClassName, demoteJSONdata, context);
							if (!isSuccess(outputJSONImplems))
								status = "failure";
							results = joinJSONArrays(results, getResult(outputJSONImplems, context));
							report = joinJSONArrays(report, getReport(outputJSONImplems, context));
						} 
						// No-op entries are wrapped as a successful reply so that getResult can
						// attach their current state. They add nothing to report and never change
						// status.
						if(noopsJSONArray.length()>0) {
							JSONObject noopsJSONdata = new JSONObject();
							noopsJSONdata.put("status", "success");
							noopsJSONdata.put("report", new JSONArray());
							noopsJSONdata.put("results", noopsJSONArray);
							outputJSONImplems=noopsJSONdata;
							results = joinJSONArrays(results, getResult(noopsJSONdata, context));
						} 
				}
			}
			// log and notify results
			logChangeAction(context, input_JSON, results);
			sendEvents(context, input_JSON, results);
		}
		// Manage Result
		_log("maturityChange - done");
		JSONObject outJson = new JSONObject();
		outJson.put("status", status);
		outJson.put("results", results);
		outJson.put("report", report);
		return outJson;
		
	}
	/**
	 * Used as the key of the states array in policy JSON and as the last part of the policy cache
	 * key built by getCachedPoliciesKey.
	 */
	private static final String _states = "states";
	private static final String _transitions = "transitions";
	/**
	 * POST /maturity/getStatesAttributes. Stores the client-side base URL in baseURL, then returns
	 * the output of getStatesAttr_internal; failures become error responses through
	 * getResponseFromException. A failure to compute the base URL is only printed and does not
	 * stop the request. The elapsed time is logged at debug level.
	 */
	@POST
    @Path("/getStatesAttributes")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
	public Response getStatesAttr(@Context HttpServletRequest request,@Context HttpServletResponse response, String payload) {
		_logger.entry(lOGGERMARKER, "getStatesAttr");
		long now = System.currentTimeMillis();
		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Response resp = null;
		JSONObject outJson = null;
		matrix.db.Context context;
		try {

			context = getMatrixContext(request);
			outJson = getStatesAttr_internal(context, payload);
			
			resp = Response.ok(outJson.toString()).build();
		} catch (Exception e) {
			_logger.catching(e);
			resp = LifecycleServices.getResponseFromException(e);
		}
		_logger.debug("ELAPSED:"+(System.currentTimeMillis()-now));
		return resp;
	}
	
	/**
	 * Reads a policy's state names with a print command and, for each state, resolves two colors
	 * and a display name, storing the growing states array in policyJSON. Each color goes through
	 * four lookups: the framework string for emxFramework.State.<policy>.<state>.color.active, the
	 * same key in the module strings, the policy-less key emxFramework.<state>.color.active in
	 * both, and finally a fixed default. A result that is null, blank or still contains
	 * emxFramework counts as unresolved. Whitespace in keys becomes underscores, so policy My
	 * Policy and state In Work give emxFramework.State.My_Policy.In_Work.color.active.
	 */
	private void  getStatesAttrFromPolicy(matrix.db.Context context,String policyName,JSONObject policyJSON) throws Exception{
		long perf = System.currentTimeMillis();
		_logger.entry(lOGGERMARKER, "getStatesAttrFromPolicy called with policyName: "+policyName+" and policyJSON: "+policyJSON);

		JSONArray statesArray = new JSONArray();
		String command = "print policy $1 select $2 dump $3";
		// $1, $2 and $3 are bound to the policy name, the state selectable and the pipe separator,
		// so the states come back as one string such as A|B|C.
		String statesDump = MqlUtil.mqlCommand(context, command, policyName, "state", "|");

		ArrayList policyStates = new ArrayList();

		// The pipe is escaped because split takes a regular expression. An empty dump splits into
		// one empty state name, so the loop still runs once.
		StringList stateNamesList = new StringList(statesDump.split("\\|"));
		for (Iterator iterator = stateNamesList.iterator(); iterator.hasNext();) {
			JSONObject stateJSON = new JSONObject();
			String stateName = (String) iterator.next();
			String tempActiveColor = "emxFramework.State."+policyName+"."+stateName+".color.active";
			String tempInactiveColor = "emxFramework.State."+policyName+"."+stateName+".color.inactive";
			String activeColorNLSKey = tempActiveColor.replaceAll("\\s","_");
			String inactiveColorNLSKey = tempInactiveColor.replaceAll("\\s","_");

			String activeColor = NLSHelper.getNLSStringFrameworkS(activeColorNLSKey,context);
			String inactiveColor = NLSHelper.getNLSStringFrameworkS(inactiveColorNLSKey,context);
			
			// The inactive color follows the same chain with .color.inactive and its own fixed
			// default.
			if(activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
				activeColor = NLSHelper.getNLSStringS(activeColorNLSKey,context);
				if(activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
					String altNLSStateActiveColor = "emxFramework."+stateName+".color.active";
                    altNLSStateActiveColor = altNLSStateActiveColor.replaceAll("\\s", "_");
					activeColor = NLSHelper.getNLSStringFrameworkS(altNLSStateActiveColor, context);
					if (activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
						activeColor = NLSHelper.getNLSStringS(altNLSStateActiveColor, context);
						if (activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
							activeColor = "#A9A9A9";
						}
					}
				}
			}
			if(inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
				inactiveColor = NLSHelper.getNLSStringS(inactiveColorNLSKey, context);
				if (inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
					String altNLSStateInactiveColor = "emxFramework."+stateName+".color.inactive";
                    altNLSStateInactiveColor = altNLSStateInactiveColor.replaceAll("\\s", "_");
					inactiveColor = NLSHelper.getNLSStringFrameworkS(altNLSStateInactiveColor, context);
					if (inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
						inactiveColor = NLSHelper.getNLSStringS(altNLSStateInactiveColor, context);
						if (inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
							inactiveColor = "#D3D3D3";
						}
					}
				}
			}
			// The display name comes from getNLStringForStateName, which has no fallback chain of
			// its own.
			String stateDislayName = getNLStringForStateName(context, policyName, stateName);
			stateJSON.put("stateSysName",stateName);
			stateJSON.put("stateUserName",stateDislayName);
			stateJSON.put("activeColor", activeColor);
			stateJSON.put("inactiveColor", inactiveColor);
			
			statesArray.put(stateJSON);
			// The same array is put again after each state, which leaves the complete list in
			// policyJSON once the loop ends.
			policyJSON.put(_states, statesArray);
			
			// The MaturityState list holds the same four values as the JSON entries, in the same
			// order.
			MaturityState state = new MaturityState();
			state.setStateSysName(stateName);
			state.setStateUserName(stateDislayName);
			state.setActiveColor(activeColor);
			state.setInactiveColor(inactiveColor);
			policyStates.add(state);
		}
		

			String key = getCachedPoliciesKey(context, policyName, _states);
			_logger.debug(lOGGERMARKER, "getStatesAttributes adding to cache with key:"+key);
			_logger.debug("getStatesAttrFromPolicy ELAPSED:"+(System.currentTimeMillis()-perf));
		
	}
	
	/**
	 * Joins a fixed prefix, tenant, policy, language and the suffix with pipes. For tenant T1,
	 * policy Design, language en and _states the key is ENOLCM|T1|Design|en|states. The language
	 * part keeps display names of different locales apart.
	 */
	private static String getCachedPoliciesKey(matrix.db.Context context, String policyName,String statesOrTransitions) {
		String ret = "ENOLCM|"+context.getTenant()+"|"+policyName+"|"+getLangFromContextForCacheKey(context)+"|"+statesOrTransitions;
		return ret;
	}
	
	/**
	 * Returns state display attributes either for a list of policy names under policies or for a
	 * list of object ids under objectids; policies wins when both keys are present. For each
	 * policy, a cached MaturityState list found under getCachedPoliciesKey is converted to JSON;
	 * on a miss the states are computed through getStatesAttrFromPolicy. The reply is only
	 * finalDataExpand, so input with neither key returns an empty object.
	 */
	public JSONObject getStatesAttr_internal(matrix.db.Context context,String payload) throws Exception{
		_logger.entry(lOGGERMARKER, "getStatesAttr_internal called...");
		_logger.debug(lOGGERMARKER, " lang {} and payload {} and tenant {}",getLangFromContextForCacheKey(context),payload,context.getTenant());
		JSONObject finalData = null;
		JSONObject data = null;
		JSONArray dataArray = null;
		JSONArray errorArray = new JSONArray();
		JSONObject status = new JSONObject();
		int code = 0;
		String errorMsg = "";
		JSONArray policiesArray = new JSONArray();
		JSONObject finalDataExpand = new JSONObject();
		status.put("code", 0);
		status.put("errorMsg", "Successful");

		JSONObject input = new JSONObject(payload);

		if(input.contains("policies")) {
			JSONArray policies = (JSONArray)input.get("policies");
			for(int i=0; i<policies.length();i++) {

				JSONObject policyJSON = new JSONObject();
				String policyName = policies.getString(i);
				policyJSON.put("policyName", policyName);
				_logger.debug(lOGGERMARKER, " processing policy : {} ",policyName);
				
				String key = getCachedPoliciesKey(context, policyName, _states);
				_logger.debug(lOGGERMARKER,"Checking cache with key: {}",key);
				// The cache is read per tenant and language, and a hit is cast to a list of
				// MaturityState elements.
				ArrayList policyStates = (ArrayList)CacheUtil.getCacheObject(context, key);
				if(policyStates!=null) {
					_logger.debug(lOGGERMARKER, "Maturity states size found in cache : {} ",policyStates.size());
					JSONArray statesJSON = new JSONArray();
					Iterator iter=null;
					for (ListIterator li=policyStates.listIterator() ; li.hasNext() ; ){
						MaturityState state = (MaturityState)li.next();
						JSONObject stateAttr = new JSONObject();
						stateAttr.put("stateSysName", state.getStateSysName());
						stateAttr.put("stateUserName", state.getStateUserName());
						stateAttr.put("activeColor", state.getActiveColor());
						stateAttr.put("inactiveColor", state.getInactiveColor());
						statesJSON.put(stateAttr);
					}
					_logger.debug(lOGGERMARKER, "states added to output  : {} ",statesJSON);
					policyJSON.put(_states, statesJSON);
				}else {
					_logger.debug(lOGGERMARKER, "NOT FOUND in cache reading from policy");					
					getStatesAttrFromPolicy(context, policyName, policyJSON);					
				}
				policiesArray.put(policyJSON);
			}
			finalDataExpand.put("policies", policiesArray);
		}else if(input.contains("objectids")) {
			// In this branch objectID and policies are replaced for each id, so with several ids
			// the reply holds the entry of the last id only.
			JSONArray objectIDs = (JSONArray)input.get("objectids");
			JSONObject policyJSON= new JSONObject();			

			for(int i=0; i< objectIDs.length(); i++) {
				String objectId = objectIDs.getString(i);
				policyJSON = new JSONObject();
				// The policy is read from the object itself, so objects that share a policy each
				// repeat the cache lookup.
				BusinessObject businessObject = new BusinessObject(objectId);	
				String policy = businessObject.getPolicy(context).getName();
				policyJSON.put("policyName", policy);
				
				String key = getCachedPoliciesKey(context, policy, _states);
				_logger.debug(lOGGERMARKER,"Checking cache with key: {}",key);
				ArrayList policyStates = (ArrayList)CacheUtil.getCacheObject(context, key);
				if(policyStates!=null) {
					JSONArray statesJSON = new JSONArray();
					Iterator iter=null;
					for (ListIterator li=policyStates.listIterator() ; li.hasNext() ; ){
						MaturityState state = (MaturityState)li.next();
						JSONObject stateAttr = new JSONObject();
						stateAttr.put("stateSysName", state.getStateSysName());
						stateAttr.put("stateUserName", state.getStateUserName());
						stateAttr.put("activeColor", state.getActiveColor());
						stateAttr.put("inactiveColor", state.getInactiveColor());
						statesJSON.put(stateAttr);
					}
					policyJSON.put(_states, statesJSON);
				}else {
					getStatesAttrFromPolicy(context, policy, policyJSON);				
				}
				finalDataExpand.put("objectID", objectId);
				finalDataExpand.put("policies", policyJSON);
			}
		}
		
		_logger.exit("getStatesAttr_internal");
		return finalDataExpand;
	}
	
	/**
	 * POST /maturity/demote. Follows the same flow as maturityPromote_internal, written inline in
	 * the endpoint, but calls Demote on each implementation. It logs change actions and does not
	 * send events. The tracker event is closed with the output or as an exception, and exceptions
	 * become error responses.
	 */
	@POST
	@Path("/demote")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response maturityDemote(@Context HttpServletRequest request, String payload) {
		matrix.db.Context context;
		JSONObject outJson = null;
		ENOCollabTrackerObject eObj=null;
		
		try {
			context = getMatrixContext(request);
			_log("maturityDemote - context:(%s/%s)", context.getUser(), context.getRole());
			
			// Initialize metrics
			eObj = ENOCollabTracker.initEvent(request, context);
			
			DurationChecker duration = null;
			try {
				JSONObject inputJson = new JSONObject(payload);
				// Set input message in metric Object
				ENOCollabTracker.setInputMessage(eObj,inputJson);
				JSONObject inputObjects_JSON = null;
				JSONObject outputJSONImplems = null;
				inputObjects_JSON = LifecycleCommandManager.FilterObjectsByImplementation(context, inputJson, "ChangeMaturity");
				JSONArray resultsArray = (JSONArray) inputObjects_JSON.get("results");
				String status = (String) inputObjects_JSON.get("status");
				JSONArray results = new JSONArray();
				JSONArray report = new JSONArray();
				// A filter failure returns its report with empty results, and no Demote call is
				// made.
				if (status.equals("failure")) {
					report = (JSONArray) inputObjects_JSON.get("report");
				} else {

					for (int i = 0; i < resultsArray.length(); i++) {
						JSONObject implemObject = resultsArray.getJSONObject(i);
						String implemClassName = implemObject.getString("implementation");
						JSONObject data = getData(implemObject, inputJson, implemClassName);

						outputJSONImplems = launchDemote(implemClassName, data, context);
						if (!isSuccess(outputJSONImplems))
							status = "failure";
						results = joinJSONArrays(results, getResult(outputJSONImplems, context));
						report = joinJSONArrays(report, getReport(outputJSONImplems, context));
					}
					// log the results
					logChangeAction(context, inputJson, results);
				}
				// Manage Result
				_log("maturityDemote - done");
				JSONObject outJson2 = new JSONObject();
				outJson2.put("status", status);
				outJson2.put("results", results);
				outJson2.put("report", report);
				outJson=outJson2;
				// Set output message and metrics pre-treatment
				ENOCollabTracker.finalyzeCheckSendEvent(eObj,outJson);			
				return Response.ok(outJson.toString(), MediaType.APPLICATION_JSON_TYPE).build();
			} catch (Exception e) {
				_logger.catching(e);
				// Send metrics in case of exception
				ENOCollabTracker.finalyzeCheckSendEventException(eObj);
				return LifecycleServices.getResponseFromException(e);
			} finally {
				boolean success = false;
				// Only the status of the built output decides success; outJson is still null when
				// an exception was thrown before it was assigned.
				if (outJson!= null && !((String) outJson.get("status")).equals("failure"))
					success = true;
				if (duration != null) {
					NotificationServices.sendBackgroundNotificationIf(context, request, payload, duration,
							NotificationServices.BackgroundNotificationCommand.ChangeMaturity,
							success ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure);
				}
			}
		} catch (Exception e) {
			_logger.catching(e);
			// Send metrics in case of exception
			ENOCollabTracker.finalyzeCheckSendEventException(eObj);
			
			return LifecycleServices.getResponseFromException(e);
		}
	}

	/**
	 * Records one state change per result entry while change actions are active, pairing the
	 * current state that getResult re-read with the from-state given in the request. All entries
	 * are written inside one Transaction. A failure on any entry aborts that transaction, and the
	 * exception is only logged, never passed to the caller.
	 */
	private void logChangeAction(matrix.db.Context context, JSONObject inputJson, JSONArray resultArray) throws MatrixException{
		// Create change activity action
		if (!ChangeAction.IsActive(context))
			return;
		// try-with-resources closes the transaction on every path; an exception thrown while
		// opening or closing it lands in the outer catch.
		try (Transaction tx = new Transaction(context, true)) {
			try {
				_log("logging change action");
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject result = resultArray.getJSONObject(i);
					String pid = result.getString("physicalid");
					String currState = result.getString("current");
					String fromState = getFromState(inputJson, pid);
					ChangeAction.LogStateChange(context, pid, fromState, currState);
				}
			} catch (Exception e) {
				tx.Abort();
				_logger.catching(e);
			}
		} catch (Exception e) {
			_logger.catching(e); // open or close tx exception
		}
	}
	/**
	 * Returns the fromstate of the data entry whose physicalid equals pid, or else the first
	 * non-empty fromstate in data. For data [{p1, A}, {p2, B}], p2 gives B and an unknown p9 gives
	 * A; an empty data array gives the empty string.
	 */
	private String getFromState(JSONObject inputJson, String pid) throws MatrixException {
		String res = ""; 
		JSONArray data = inputJson.getJSONArray("data");
		for (int i=0; i<data.length(); i++) {
			JSONObject state = data.getJSONObject(i);
			if (state.getString("physicalid").equals(pid))
				return state.getString("fromstate");
			if (res.isEmpty())
				res = state.getString("fromstate");
		}
		return res;
	}
	
	/**
	 * Creates the implementation class by name through its no-argument constructor and delegates
	 * to its Promote. The class must be loadable and must implement ENOLifecycleChangeMaturityItf,
	 * otherwise the reflective call or the cast throws and the request fails. A new instance is
	 * created on every call.
	 */
	public JSONObject launchPromote(String className, JSONObject data, matrix.db.Context context) throws Exception {
		JSONObject res = new JSONObject();
		ENOLifecycleChangeMaturityItf objItf = (ENOLifecycleChangeMaturityItf) Class.forName(className).newInstance();
		if (objItf != null)
			res = objItf.Promote(context, data);
		return res;
	}
	
	/**
	 * Works like launchPromote, but first stores nextState in the caller's data object under
	 * targetState and then calls Promote_Xtended.
	 */
	public JSONObject launchPromote_Xtended(String className, JSONObject data, String nextState,matrix.db.Context context) throws Exception {
		JSONObject res = new JSONObject();
		ENOLifecycleChangeMaturityItf objItf = (ENOLifecycleChangeMaturityItf) Class.forName(className).newInstance();
		if (objItf != null) {
			data.put("targetState", nextState);
			res = objItf.Promote_Xtended(context, data);
		}
		return res;
	}
	
	/**
	 * Demote counterpart of launchPromote, with the same reflective loading on each call.
	 */
	private JSONObject launchDemote(String className, JSONObject data, matrix.db.Context context) throws Exception {
		JSONObject res = new JSONObject();
		ENOLifecycleChangeMaturityItf objItf = (ENOLifecycleChangeMaturityItf) Class.forName(className).newInstance();
		if (objItf != null)
			res = objItf.Demote(context, data);
		return res;
	}
	
	/**
	 * Appends every element of array2 to array1 and returns array1 itself, so callers that
	 * reassign the result keep adding to the same array.
	 */
	private JSONArray joinJSONArrays(JSONArray array1, JSONArray array2) throws MatrixException {
		for (int i=0; i < array2.length(); i++)
			array1.put(array2.get(i));
		return array1;
	}
	
	/**
	 * Only an explicit status of failure counts as failure; a missing status key or any other
	 * value means success.
	 */
	private boolean isSuccess(JSONObject res) throws MatrixException {
		if (res.contains("status"))
			if (((String) res.get("status")).equals("failure"))
				return false;
		return true;
	}
	
	/**
	 * Collects every report entry and replaces any error text containing No privilege for
	 * operation with the localized lifecycle.error.privilege message; other messages pass through
	 * unchanged. The entries are changed in place inside the implementation's reply. A reply
	 * without a report key gives an empty array.
	 */
	private JSONArray getReport(JSONObject outJSON, matrix.db.Context context) throws MatrixException {
		JSONArray report = new JSONArray();
		
		if (outJSON.contains("report")) {
			JSONArray arrayReports = outJSON.getJSONArray("report");
			for (int j = 0; j < arrayReports.length(); j++) {
				JSONObject report_json = arrayReports.getJSONObject(j);
				String msg = report_json.getString("error");
				if (msg.contains("No privilege for operation"))
					report_json.put("error", NLSHelper.getNLSStringS("lifecycle.error.privilege", context));
				report.put(report_json);
			}
		}
		return report;
	}

	/**
	 * Delegates to LifecycleServices.isCID; getResult uses it to choose between branch.current and
	 * current.
	 */
	private static boolean isCID(String pid)
	{
		return LifecycleServices.isCID(pid);
	}

	/**
	 * Copies the results entries and, for each one with a physicalid, sets current to the state
	 * read back from the database. CID ids read branch.current; other ids read current and also
	 * get modified as epoch milliseconds. If the read throws, the error is printed and current is
	 * set to null instead of failing the request.
	 */
	private JSONArray getResult(JSONObject outJSON, matrix.db.Context context) throws Exception {
		JSONArray result = new JSONArray();
		
		if (outJSON.contains("results")) {
			JSONArray arrayReports = outJSON.getJSONArray("results");
			for (int j = 0; j < arrayReports.length(); j++) {
				JSONObject result_json = arrayReports.getJSONObject(j);
				if (result_json.contains("physicalid")) {
					String pid = result_json.getString("physicalid");
					if (pid != null) {
						BusinessObjectWithSelect busObs = null;
						String curState = null;
                        try {
                            if (isCID(pid)) {
                            	curState = new BusinessObject(pid).select(context, "branch.current", false);
                            } else {
                            	BusinessObject bo = new BusinessObject(pid);
                            	if(bo!=null) {
                            	busObs = bo.select(context, new StringList(
                                        new String[] { "current", "modified" }));
	                                curState = busObs.getSelectData("current");
	                                // Date.parse is the static parser inherited from
	                                // java.util.Date; it turns the stored date text into
	                                // milliseconds since the epoch, written here as a decimal
	                                // string.
	                                result_json.put("modified",Long.toString(Date.parse(busObs.getSelectData("modified")))); 
                            	}

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						result_json.put("current", curState);
					}
				}
				result.put(result_json);
			}
		}
		return result;
	}

	/**
	 * Builds one implementation's input. data is the group's objects array from the filter output,
	 * and options is the array stored under this class name inside the request's options object.
	 * For options {"com.x.Impl": [...]}, only the com.x.Impl array reaches that class.
	 */
	private JSONObject getData(JSONObject implemObject, JSONObject inputJson, String implemClassName)
			throws MatrixException {
		JSONObject data_JSON = new JSONObject();
		if (implemObject.contains("objects")) {
			JSONArray objectsArray = implemObject.getJSONArray("objects");
			if (objectsArray != null) {
				data_JSON.put("data", objectsArray);
			}
		}
		if (inputJson.contains("options")) {
			JSONObject recievedOptions = inputJson.getJSONObject("options");
			if (recievedOptions != null) {
				JSONArray options = recievedOptions.getJSONArray(implemClassName);
				data_JSON.put("options", options);
			}
		}
		return data_JSON;
	}

	/**
	 * POST /maturity/state. For each data entry whose physicalid exists, the entry itself is
	 * filled by getMaturityInfo and added to the reply. For types other than workspace and
	 * workspace vault, the aggregated representation children from getRepChildren are appended
	 * too, each with maturity info, revision, display name and isAggregateRep true. Processing
	 * stops at the first entry that lacks physicalid or names a missing object, setting status
	 * code 1 with a message, while entries already handled stay in data. errorMsg keeps only the
	 * message of the last object handled.
	 */
	@POST
	@Path("/state")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response getMaturityGraphV1(@Context HttpServletRequest request, String payload) {

		long now = System.currentTimeMillis();
		matrix.db.Context context;
		Response resp;
		try {
			context = getMatrixContext(request);
			JSONObject outJson = null;
			JSONArray responseArray = new JSONArray();
			String errorMsg = "";
			int code = 0;
			JSONObject status = new JSONObject();
			status.put("code", code);
			status.put("errorMsg", "Successful");
			// policyMap and classNameMap are passed to createAggRepMaturityFilter for every
			// object, so all objects of the request share them.
			HashMap policyMap = new HashMap();
			HashMap classNameMap = new HashMap();
			JSONObject input = null;
			JSONArray data = null;
			BusinessObject businessObject;

			input = new JSONObject(payload);
			if (input.contains("data")) {
				data = (JSONArray) input.get("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObject = data.getJSONObject(i);
					if (!jsonObject.contains("physicalid")) {
						code = 1;
						errorMsg = "incorrect input format: \"physicalid\" not defined";
						break;
					}
					String physicalId = (String) jsonObject.get("physicalid");
					businessObject = new BusinessObject(physicalId);
					if (businessObject != null) {
						boolean isexist = businessObject.exists(context);
						if (isexist) {
							errorMsg = getMaturityInfo(context, businessObject, jsonObject);
							responseArray.put(jsonObject);
							String objectType = (String) jsonObject.get("type");
							if (!objectType.equals(DomainConstants.TYPE_WORKSPACE)
									&& !objectType.equals(DomainConstants.TYPE_WORKSPACE_VAULT)) {
								List repChildren = LifecycleCommandManager.getRepChildren(context,
										new DomainObject(businessObject),
										LifecycleCommandManager.createAggRepMaturityFilter(context, policyMap,
												classNameMap, objectType));
								Iterator repChildIter = repChildren.iterator();
								while (repChildIter.hasNext()) {
									DomainObject repChild = (DomainObject) repChildIter.next();
									String repChildId = repChild.getInfo(context, "physicalid");
									JSONObject repChildJSON = new JSONObject();
									businessObject = new BusinessObject(repChildId);
									errorMsg = errorMsg
											+ getMaturityInfo(context, businessObject,
													repChildJSON);
									repChildJSON.put("physicalid", repChildId);
									businessObject.open(context);
									String BusRevision = businessObject.getRevision();
									repChildJSON.put("revision", BusRevision);
									String attrValue = businessObject.getAttributeValues(context,
											"PLMEntity.V_Name").getValue();
									String extIdValue = businessObject.getAttributeValues(context,
											"PLMEntity.PLM_ExternalID").getValue();
									String objectDisplayName;
									// The display name prefers V_Name, then PLM_ExternalID, then
									// the object name; null or blank values are skipped.
									if (attrValue == null || (attrValue != null && attrValue.trim().isEmpty())) {
										if(extIdValue != null && !extIdValue.trim().isEmpty()) {
										objectDisplayName = extIdValue;}
									else {objectDisplayName = businessObject.getName(); }
									} else {
										objectDisplayName = attrValue;
									}
									repChildJSON.put("displayName", objectDisplayName);
									repChildJSON.put("name", objectDisplayName);
									repChildJSON.put("isAggregateRep", true);
									responseArray.put(repChildJSON);
								}
							}
						} else {
							code = 1;
							errorMsg = NLSHelper.getNLSStringS("lifecycle.error.notExist", context);
							break;
						}
					}
				}
			} else {
				code = 1;
				errorMsg = "incorrect input format: \"data\" not defined";
			}
			status.put("code", code);
			status.put("errorMsg", errorMsg);
			outJson = new JSONObject();
			outJson.put("data", responseArray);
			outJson.put("status", status);
			resp = Response.ok(outJson.toString()).build();
		} catch (Exception e) {
			_logger.catching(e);
			resp = LifecycleServices.getResponseFromException(e);
		}
		_logger.debug("ELAPSED:" + (System.currentTimeMillis() - now));
		return resp;
	}
	/**
	 * Linear search that returns the first InfoState with a matching name, or null, in which case
	 * the caller leaves hasRoute out of the transition.
	 */
	private static InfoState getInfoState(ArrayList InfoStatesList, String stateName) {
		InfoState tempInfoState = null;
		for (Iterator it = InfoStatesList.iterator(); it.hasNext();) {
			InfoState myState = (InfoState) it.next();
			if (myState.getName().equals(stateName)) {
				tempInfoState = myState;
				break; // break when name is found
			}
		}
		return tempInfoState;
	}

	/**
	 * Fills responseObject with type, type display name, isOnceInstantiable, usage, coretype,
	 * policy, current state and a maturityGraph, and returns an error message that is empty when
	 * there is none. States, branches and signatures come from this object's own StateList; route
	 * flags come from the LifeCyclePolicyDetails state details. coretype is Reference for
	 * dictionary classes of kind PLMReference and Entity for other dictionary classes and for
	 * non-PLMEntity types. A PLMEntity type missing from the dictionary gets No and a
	 * typeNotExposed message.
	 */
	public static String getMaturityInfo(matrix.db.Context context, BusinessObject bo, JSONObject responseObject)
			throws Exception {
		String errorMsg = "";
		DomainObject domainObject = new DomainObject(bo);
		String AdHoc_property = "emxFramework.Lifecycle.AdHocRouteName";
		AdHoc_property = EnoviaResourceBundle.getProperty(context, AdHoc_property);
		ArrayList stateInfos = null;
		LifeCyclePolicyDetails lifeCyclePolicyDetails = new LifeCyclePolicyDetails();

		String localeString = MessageUtil.getLocale(context).toString();
		// STATEDETAILS holds the InfoState objects that getInfoState searches by state name.
		Map m = lifeCyclePolicyDetails.getPolicyDetails(context, domainObject.getObjectId(), AdHoc_property,
				localeString);
		stateInfos = (ArrayList) m.get("STATEDETAILS");
		StringList objectSelects = new StringList(3);
		objectSelects.add("type");
		objectSelects.add(_attIsOnceInstantiable);
		objectSelects.add(_attUsage);
		Map objectDetails = domainObject.getInfo(context, objectSelects);
		String type = (String) objectDetails.get("type");
		responseObject.put("type", type);

		// INFO: If you want to create a translation for a type use this key as an example: emxFramework.Type.Data_Exchange
        String typeNLSKey = "emxFramework.Type." + type;
        typeNLSKey=typeNLSKey.replaceAll("\\s","_");
        String typeNLSValue = NLSHelper.getNLSStringFrameworkS(typeNLSKey, context);

        // If it didn't work, try the other way around
        if(typeNLSValue.startsWith("emxFramework.Type.")) {
            String typeNLSValueS = NLSHelper.getNLSStringS(typeNLSKey, context);
            if(typeNLSValueS != null && !typeNLSValueS.isEmpty()) {
                typeNLSValue = typeNLSValueS;
                if(typeNLSValue.startsWith("emxFramework.Type.")) {
                    typeNLSValue = type;
                }
            }
        }
        responseObject.put("typeDisplayName",typeNLSValue);
		
		String isOnceInstantiable = (String) objectDetails.get(_attIsOnceInstantiable);
		// Boolean.parseBoolean yields false for null and for any text other than true, ignoring
		// case.
		responseObject.put("isOnceInstantiable", Boolean.parseBoolean(isOnceInstantiable));
		String usage = (String) objectDetails.get(_attUsage);
		responseObject.put("usage", usage);

		IPLMDictionaryPublicClassItf classItf = new IPLMDictionaryPublicFactory().getDictionary().getClass(context, type);
		String coretype = "No";
		if (classItf != null) { // type is exposed in the dictionary
			coretype = "Entity";

			if (classItf.isKindOf(context, "PLMReference")) {
				coretype = "Reference";
			}
		}else{
			if(new DomainObject(bo).isKindOf(context, "PLMEntity")) {  
				// type is not exposed in the dictionary
				errorMsg = MessageUtil.substituteMessageArgs(context, NLSHelper.getNLSStringS("lifecycle.maturity.typeNotExposed", context), new Object[]{type}, MessageUtil.getLocale(context));
			} else {
				coretype = "Entity";
			}
		}
		
		ArrayList hiddenStates = new ArrayList();
		responseObject.put("coretype", coretype);
		// coretype can only hold one of these three values at this point, so the graph is built
		// for every object.
		if (coretype.equalsIgnoreCase("Entity") || coretype.equalsIgnoreCase("Reference")||coretype.equalsIgnoreCase("No")) {
			
		
			String policy = bo.getPolicy(context).getName();
			responseObject.put("policy", policy);

			// Hidden state names come from the cache manager by policy. A listed state is skipped
			// unless the policy has a single state, so a one-state policy keeps its state.
			List policyNameHiddenStatesList = (List)((CacheManager)CacheManager.getInstance()).getValue(context,CacheManager._entityNames.HIDDEN_STATES,new String[]{policy});

			String stateName = null;

			// States
			JSONArray states = new JSONArray();
			// Transitions
			JSONArray transitions = new JSONArray();

			String transitionName = null;
			// visuorder counts only the states kept, so it stays consecutive after hidden ones are
			// skipped.
			int visuorder = 0;

			final StateList stateList = bo.getStates(context);
			final int statesSize = stateList.size();
		
			for (Iterator statesIterator = stateList.iterator(); statesIterator.hasNext(); ) {
				State state = (State) statesIterator.next();
				stateName = state.getName();
				if (policyNameHiddenStatesList.contains(stateName) && statesSize > 1) {
					continue;
				}
				JSONObject stateJSON = new JSONObject();
				stateJSON.put("stateSysName", stateName);
				//for personal vault it's personal folder and not using personal vault to get states
                if (policy.equals("Personal Workspace")) {
                    // Only the NLS key uses Personal Folder; policy was already written to
                    // responseObject under its own name.
                    policy = "Personal Folder";
                }
                String stateNLS = NLSHelper.getNLSStringFrameworkS(("emxFramework.State."+policy+"."+stateName).replace(" ", "_"),context);
				stateJSON.put("stateUserName", stateNLS);
				stateJSON.put("visuorder", visuorder);
				stateJSON.put("isCurrent", state.isCurrent());
				if (state.isCurrent()) {
					responseObject.put("current", stateName);
					responseObject.put("currentStateUserName", stateNLS);
				}
				visuorder++;
				states.put(stateJSON);

				// Each branch of the state becomes one transition, with the signatures this object
				// has on that branch.
				for (Iterator stateBranchIterator = state.getBranches().iterator(); stateBranchIterator
						.hasNext();) {
					StateBranch stateBranch = (StateBranch) stateBranchIterator.next();
					transitionName = stateBranch.getName();

					JSONObject transitionJSON = new JSONObject();
					transitionJSON.put("sourceState", stateName);
					transitionJSON.put("targetState", transitionName);

					Iterator signaturesIterator = stateBranch.getSignatures().iterator();
					JSONArray signatures = new JSONArray();
					while (signaturesIterator.hasNext()) {
						Signature signature = (Signature) signaturesIterator.next();
						JSONObject signatureJSON = new JSONObject();

						signatureJSON.put("name", signature.getName());
						signatureJSON.put("signer", signature.getSigner());
						signatureJSON.put("comment", signature.getComment());
						signatureJSON.put("signed", signature.isSigned());
						signatureJSON.put("approved", signature.isApproved());
						signatureJSON.put("rejected", signature.isRejected());
						signatureJSON.put("ignored", signature.isIgnored());

						signatures.put(signatureJSON);
					}
					transitionJSON.put("signatures", signatures);
					// ** Get route information ** //
					InfoState curState = getInfoState(stateInfos, stateName);
					if (curState != null) {
						if (curState.getNextStateHasRoute()) {
							transitionJSON.put("hasRoute", true);
						} else {
							transitionJSON.put("hasRoute", false);
						}
					}
					// ** End ** //
					transitions.put(transitionJSON);
				}
			}// for States
			// For Reference types, a state that is neither current nor the target of any
			// transition is marked hidden. The transitions list does not shrink inside the loop,
			// so the second pass finds nothing new and ends it. Example: states A, B, C,
			// transitions A to B and B to C, current B: A is hidden, and the graph keeps B, C and
			// the B to C transition.
			if(coretype.equalsIgnoreCase("Reference")){
				boolean hiddenStateFound = true;

				while (hiddenStateFound){
					hiddenStateFound = false;

					for(int statesCount=0; statesCount<states.length(); statesCount++){
						String currentState = states.getJSONObject(statesCount).getString("stateSysName");
						if(hiddenStates.indexOf(currentState)==-1) {
							String isCurrentState = states.getJSONObject(statesCount).getString("isCurrent");
							boolean currentStateIsTarget=false;
							for (int transitionsCount = 0; transitionsCount < transitions.length(); transitionsCount++)
							{
								if (currentState.equals(transitions.getJSONObject(transitionsCount).getString("targetState")))
									currentStateIsTarget=true;
							}
							if (currentStateIsTarget == false && !isCurrentState.equalsIgnoreCase("true"))
							{
								hiddenStateFound = true;
								hiddenStates.add(currentState);
							}
						}
					}
				}
			}
			// For other coretypes hiddenStates stays empty, so both filters below keep every state
			// and transition.
			JSONArray returnStates = new JSONArray();
			JSONArray returnTransitions = new JSONArray();
			//filter the transition, if it contains hidden states remove the ones to target
			for (int t1 =0; t1< transitions.length(); t1++){
				JSONObject transition = transitions.getJSONObject(t1);
				String target_state = transition.getString("targetState");
				String source_state = transition.getString("sourceState");

				if (hiddenStates.indexOf(target_state)==-1 && hiddenStates.indexOf(source_state)==-1)
					returnTransitions.put(transition);
			}
			//filter states if it is included inside the hidden list ignore
			for(int s1=0; s1< states.length(); s1++){
				JSONObject state = states.getJSONObject(s1);
				String state_visu = state.getString("stateSysName");
				if (hiddenStates.indexOf(state_visu)==-1)
					returnStates.put(state);
			}

			JSONObject graph = new JSONObject();
			graph.put("states", returnStates);
			graph.put("transitions", returnTransitions);
			responseObject.put("maturityGraph", graph);
		}

		return errorMsg;
	}
	
	//get an authenticated and connected matrix context
	private matrix.db.Context getMatrixContext(HttpServletRequest request) throws Exception {
		// The VPLM application is set on the context before it connects. The locale taken from the
		// request then drives every NLS lookup made with this context.
		matrix.db.Context context = this.getAuthenticatedContext(request, true);
		context.setApplication("VPLM");
		if (!context.isConnected())
			context.connect();
		LifecycleServices.setContextLocaleFromRequest(context, request);
		return context;
	}

	//Simple logging helper
	private void _log(String formatStr, Object... args) {
		// String.format runs before logging, so formatStr must be a valid format string for the
		// given args.
		_log(String.format(formatStr, args));
	}
	private void _log(String message) {
		if (_logger != null)
			_logger.debug(lOGGERMARKER, message);
		else
		{
			System.out.println(message); // fail safe on logger
		}
	}
	/**
	 * Resolves a state display name from the framework strings with key
	 * emxFramework.State.<policy>.<state>, whitespace replaced by underscores; policy Personal
	 * Workspace uses the Personal Folder key. No fallback is applied, so a missing key returns
	 * whatever the framework lookup gives for it.
	 */
	private String getNLStringForStateName(matrix.db.Context context, String policy, String stateName) {
		//for personal vault it's personal folder and not using personal vault to get states
		if (policy.equals("Personal Workspace")) {
			policy = "Personal Folder";
		}
		String key = "emxFramework.State."+policy+"."+stateName;
		key = key.replaceAll("\\s", "_");
		_logger.debug(lOGGERMARKER, "getNLStringForStateName key:"+key);
		_logger.debug("getNLStringForStateName locale:"+context.getLocale());
		String nlsStateName = NLSHelper.getNLSStringFrameworkS(key, context);
		_logger.debug(lOGGERMARKER, " Retrieved maturity NLS state name: "+nlsStateName);
		return nlsStateName;
	}
	/**
	 * POST /maturity/getStateGraph. Stores the client base URL, then returns the reply of
	 * getMaturityGraphV2_internal. Exceptions, including input format errors from
	 * getPIDsFromInput, become error responses.
	 */
	@POST
	@Path("/getStateGraph")
	@Consumes({"application/json", "application/ds-json"})
	@Produces({"application/json", "application/ds-json"})
	public Response getMaturityGraphV2(@Context HttpServletRequest request,@Context HttpServletResponse response, String payload) {
		long now = System.currentTimeMillis();
		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Response resp;
		JSONObject outJson = null;
		matrix.db.Context context;
		try {
			context = getMatrixContext(request);
			outJson = getMaturityGraphV2_internal(context, payload);
			resp = Response.ok(outJson.toString()).build();
		} catch (Exception e) {
			_logger.catching(e);
			resp = LifecycleServices.getResponseFromException(e);
		}
		_logger.debug("ELAPSED:"+(System.currentTimeMillis()-now));
		return resp;
	}

	/**
	 * Prints with a prefix only when isDebugging found a debugger option among the JVM start
	 * arguments; otherwise the text is dropped.
	 */
	private void systemOutIfOK(String str){
		if(isDebugging() == true) {
			str = "QRS Debug: " + str;
			System.out.println(str);
		}
	}

	// Detects once whether the JVM was started with a debugger agent
	private static final Pattern debugPattern = Pattern.compile("-Xdebug|jdwp");
	/**
	 * Result and done-flag of the one-time argument scan, written under isDebuggingLock.
	 */
	private static boolean isDebuggingBoolean = false;
	private static boolean hasCheckedForDebugging = false;
	private static final Object isDebuggingLock = new Object();

	/**
	 * Scans the JVM input arguments once, setting the result when any argument contains -Xdebug or
	 * jdwp, then marks the scan as done; later calls return the stored result. The flag is checked
	 * again inside the lock, so concurrent first calls scan only once.
	 */
	public static boolean isDebugging() {
		if (false == hasCheckedForDebugging) {
			synchronized (isDebuggingLock) {
				if (false == hasCheckedForDebugging) {
					for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
						if (debugPattern.matcher(arg).find()) {
							isDebuggingBoolean = true;
							break;
						}
					}
					hasCheckedForDebugging = true;
				}
			}
		}
		return isDebuggingBoolean;
	}

	// Builds the maturity graph of the input objects and of their policies
	public JSONObject getMaturityGraphV2_internal(matrix.db.Context context, String payload) throws Exception {
		// Per-request maps. policyJSONMap keeps one graph per policy name, classNameMap memoizes
		// isClassKindOf answers, typePolicyNameMap records the first policy seen per type, and
		// repFilterMap goes to the rep-children filter. getMaturityInfoV2 and its recursive calls
		// fill all of them.
		HashMap policyJSONMap = new HashMap();

		HashMap typePolicyNameMap = new HashMap();
		HashMap repFilterMap = new HashMap();
		HashMap classNameMap = new HashMap();
		int code = 0;
		String errorMsg = "";
		JSONObject finalData = new JSONObject();
		JSONArray objects = new JSONArray();
		JSONArray policies = new JSONArray();
		JSONObject status = new JSONObject();


		status.put("code", 0);
		status.put("errorMsg", "Successful");

		// Input objects are keyed by id. getMaturityInfoV2 fills these same JSONObjects in place
		// and may add aggregated rep children to the map, so after the call the map is the output.
		HashMap dataObject_Map = getPIDsFromInput(payload);
		_logger.debug("before getMaturityInfoV2");
		errorMsg = getMaturityInfoV2(context, dataObject_Map, policyJSONMap, classNameMap, typePolicyNameMap, repFilterMap);
		_logger.debug("after getMaturityInfoV2, errorMsg = "+errorMsg);

		Set keySet = dataObject_Map.keySet();
		Iterator setIter = keySet.iterator();
		// Objects and policies are listed in HashMap iteration order, not in input order.
		while (setIter.hasNext()) {
			String physicalId = (String) setIter.next();
			JSONObject object = (JSONObject) dataObject_Map.get(physicalId);
			objects.put(object);
		}

		Set policySet = policyJSONMap.keySet();
		Iterator policyIter = policySet.iterator();
		while (policyIter.hasNext()) {
			String policyName = (String) policyIter.next();
			JSONObject policyobject = (JSONObject) policyJSONMap.get(policyName);
			policies.put(policyobject);
		}
		// The confirmation flag is read from the ENOMaturity_Confirmation_Dialog expression
		// through LifecycleServices.
		boolean isConfirmationDialog = LifecycleServices.getExpressionValue(context, "ENOMaturity_Confirmation_Dialog");

		status.put("code", code);
		status.put("errorMsg", errorMsg);

		finalData.put("objects", objects);
		finalData.put("policies", policies);
		finalData.put("isConfirmationDialogEnabled", isConfirmationDialog);
	

		JSONObject outJson = new JSONObject();
		outJson.put("data", finalData);
		// data and options hold the same finalData object.
		outJson.put("options", finalData);
		outJson.put("status", status);
		return outJson;
	}

	private static StringList _selectables = null;
	private static StringList _selectables_cid = null;
	/**
	 * Lazily builds the static selectable list for the batch read of non-CID objects:
	 * instantiation and usage attributes, type, policy, current, physical id, naming attributes,
	 * rep and instance relations, software interface, organization, project and owner.
	 */
	private StringList getSelectables() {
		if (_selectables == null) {
			synchronized (MaturityResource.class) {
				_selectables = new StringList();
				_selectables.add(_attIsOnceInstantiable);
				_selectables.add(_attUsage);
				_selectables.add("type");
				_selectables.add("type.derived");
				_selectables.add("policy");
				_selectables.add("current");
				_selectables.add("physicalid");
				_selectables.add("name");
				_selectables.add("attribute[DOCUMENTS.Title]");
                _selectables.add("attribute[Title]");
				_selectables.add("revision");
				_selectables.add("from[VPMRepInstance]");
				_selectables.add("from[VPMInstance]");
				_selectables.add("interface[Software]");
				_selectables.add(ORGANIZATION);
                _selectables.add(PROJECT);
				_selectables.add(ORGANIZATION_TITLE);
                _selectables.add(PROJECT_TITLE);
                _selectables.add(OWNER);
				_selectables.add("attribute[PLMEntity.PLM_ExternalID]");
			    _selectables.add(DomainConstants.SELECT_ATTRIBUTE_VNAME);
			    _selectables.add(DomainConstants.SELECT_ATTRIBUTE_SYNOPSIS);
				return _selectables;
			}
		}
		else{
			return _selectables;
		}
	}

	/**
	 * CID variant: reads policy, current state, organization, project and owner through branch
	 * selectables, plus fullcontenturl, from which getMaturityInfoV2 derives the object id.
	 */
	private StringList getSelectables_cid() {
		if (_selectables_cid == null) {
			synchronized (MaturityResource.class) {
				_selectables_cid = new StringList();
				_selectables_cid.add(_attIsOnceInstantiable);
				_selectables_cid.add(_attUsage);
				_selectables_cid.add("type");
				_selectables_cid.add("type.derived");
				_selectables_cid.add(BRANCH_POLICY);
				_selectables_cid.add(BRANCH_CURRENT);
				_selectables_cid.add(FULLCONTENTURL);
				_selectables_cid.add("name");
				_selectables_cid.add("PLMEntity.V_Name");
				_selectables_cid.add("attribute[DOCUMENTS.Title]");
				_selectables_cid.add("attribute[SystemModel.Title]");
                _selectables_cid.add("attribute[Title]");
				_selectables_cid.add(BRANCH);
				_selectables_cid.add("from[VPMRepInstance]");
				_selectables_cid.add("from[VPMInstance]");
				_selectables_cid.add("interface[Software]");
				_selectables_cid.add(BRANCH_ORGANIZATION);
                _selectables_cid.add(BRANCH_PROJECT);
				_selectables_cid.add(BRANCH_ORGANIZATION_TITLE);
                _selectables_cid.add(BRANCH_PROJECT_TITLE);
                _selectables_cid.add(BRANCH_OWNER);
				return _selectables_cid;
			}
		}
		else{
			return _selectables_cid;
		}
	}

    //Cache retrieval for 'type' display name
	private String getTypeDisplayName(matrix.db.Context context, String type, String usage){
		// The key is tenant|language|type|usage, e.g. T1|en|VPMReference|3DPart. A missing or
		// empty entry is recomputed under the class lock.
		String tenant= context.getTenant();
    	String lang = context.getLocale().getLanguage();
		String keyName = tenant+"|"+lang+"|"+type+"|"+usage;

		String ret = typeNLSCache.get(keyName);
		if (ret == null || ret.isEmpty())
			synchronized (MaturityResource.class) {
				_logger.debug("Type NLS not cached");
				String typeNLSKey = "emxFramework.Type." + type;
				typeNLSKey = typeNLSKey.replaceAll("\\s", "_");

				ret = NLSHelper.getNLSStringFrameworkS(typeNLSKey, context);
				// Usage 3DPart replaces the type lookup with the module string for
				// emxFramework.Type.3DPart.
				if(usage.equals("3DPart")) {
					String typeNLSKey3D = "emxFramework.Type.3DPart";
					ret = NLSHelper.getNLSStringS(typeNLSKey3D, context);//no framework NLS type for 3DPart
				}
				// A result still beginning with emxFramework.Type. is unresolved, so the module
				// strings are tried; if they also return the key, the raw type is used. An empty
				// module result keeps the unresolved text, which is then cached as is.
				if (ret.startsWith("emxFramework.Type.")) {
					String typeNLSValue = null;
					typeNLSValue = NLSHelper.getNLSStringS(typeNLSKey, context);
					if (typeNLSValue != null && !typeNLSValue.isEmpty()) {
						ret = typeNLSValue;
						if (ret.startsWith("emxFramework.Type.")) {
                            ret = type;
                        }
					}
				}
				typeNLSCache.put(keyName, ret);
			}
		else
			_logger.debug("Type NLS was cached");
	  return  ret;
	}

	/**
	 * Static caches shared by every request, tenant and instance: typeNLSCache is keyed by tenant,
	 * language, type and usage, typeIconCache by type name alone.
	 */
	private static ConcurrentHashMap<String, String> typeNLSCache = new ConcurrentHashMap<String,String>();
	private static ConcurrentHashMap<String, String> typeIconCache = new ConcurrentHashMap<String,String>();

	/**
	 * Minimal ObjectWrapperAbstract that carries only a type name; it is the map value handed to
	 * LifecycleAttributes.getIcons, and its attribute accessor returns null.
	 */
	protected class TypeIconUrl extends ObjectWrapperAbstract {
		public TypeIconUrl(String name) {
			super(name);
		}
		public List<String> getAttribute(String filter) {
			return null;
		}
	}

	/**
	 * Selectables for the ownership data of ordinary objects; the BRANCH_ variants below read the
	 * same data through the branch of a CID object.
	 */
	private static final String ORGANIZATION="organization";
	private static final String PROJECT="project";
	private static final String ORGANIZATION_TITLE ="organization.property[Title].value";
	private static final String PROJECT_TITLE ="project.property[Title].value";
	private static final String OWNER="owner";

	private static final String BRANCH="branch";
	private static final String BRANCH_ORGANIZATION ="branch.organization";
	private static final String BRANCH_PROJECT ="branch.project";
	private static final String BRANCH_ORGANIZATION_TITLE ="branch.organization.property[Title].value";
	private static final String BRANCH_PROJECT_TITLE ="branch.project.property[Title].value";
	private static final String BRANCH_OWNER ="branch.owner";

	private static final String BRANCH_POLICY="branch.policy";
	private static final String BRANCH_CURRENT="branch.current";
	private static final String FULLCONTENTURL="fullcontenturl";

	/**
	 * Returns the small icon URL for a type. The first call for a type runs
	 * LifecycleAttributes.getIcons on a one-entry map keyed by objectId and caches the result
	 * under the type name. objectId only serves as that map key, so later calls for the same type
	 * reuse the URL for any object.
	 */
	private String getIconRelativeUrl(matrix.db.Context context, String objectId , String type) {
		String ret = typeIconCache.get(type);
		if (ret == null || ret.isEmpty())
			synchronized (MaturityResource.class) {
				Map typeMap = new HashMap();
				TypeIconUrl type2Obj = new TypeIconUrl(type);
				typeMap.put(objectId,type2Obj);
				Map iconMap = LifecycleAttributes.getIcons(context, typeMap);
				Icon iconObj = (Icon)iconMap.get(objectId);
				ret = iconObj.getSmall();
				typeIconCache.put(type, ret);
			}
		return  ret;
	}
	private boolean isClassKindOf(matrix.db.Context context, String type, String cls,HashMap<String, String> classNameMap){
		boolean ret = true;
		String classDef = type+"@@"+cls;
		if (classNameMap.containsKey(classDef)) {
			String ok = classNameMap.get(classDef);
			ret = false;
			if (ok.equals("true"))
				ret = true;
		} else {
			ret = LifecycleCommandManager.isClassKindOf(context, type, cls);
			if (ret == true)
				classNameMap.put(classDef,"true");
			else
				classNameMap.put(classDef,"false");
		}
		return  ret;
	}

	/**
	 * Selectables read both by getMaturityInfo and by the batch selectable lists.
	 */
	private static final String _attIsOnceInstantiable = "attribute[PLMCoreRepReference.V_isOnceInstantiable]";
	private static final String _attUsage = "attribute[PLMEntity.V_usage]";
	/**
	 * Set from the request by the getStatesAttributes and getStateGraph endpoints.
	 */
	private String baseURL = "";
	private Map getIRPCExpandedAssembly(matrix.db.Context context, DomainObject domainObject, StringList objectSelects) throws FrameworkException {
		HashMap returnMap = new HashMap();
		domainObject.getRelatedObjects(context, "*", "*", objectSelects, null, false, true, (short)0, "", "",0);
		return returnMap;
	}
	private static final String isSingleIRPCAsembly = "isSingleIRPCAssembly";
	/**
	 * Builds the graph of one policy: states with display name, colors, tooltip and visuorder, and
	 * transitions with the signatures of the given object, after hidden states are dropped. Custom
	 * transition names are read from CacheUtil under the policy name. For non-Entity coretypes
	 * with a cache miss, they are fetched through LifecycleCustoHandler when the policy has a
	 * family id, and then cached. A state is kept only if it is not hidden and it appears in some
	 * transition, is named Cancelled, or is the only state.
	 */
	private JSONObject getMaturityGraphJSONFromPolicy(matrix.db.Context context, String coretype, BusinessObject bo, String policy,String objectId) throws Exception {

		long startTime = System.currentTimeMillis();
		JSONObject policyJSON = new JSONObject();
		policyJSON.put("name", policy);
		//custom transition names of the policy
		JSONObject maturityInfo = new JSONObject();
		Hashtable transitionCustoNames = null;
		transitionCustoNames = (Hashtable)CacheUtil.getCacheObject(context,policy);
		// Entity types and policies already cached skip the fetch. A policy without a family id
		// leaves the names null, so signature names come from the framework strings.
		if (coretype.equalsIgnoreCase("Entity") || transitionCustoNames!=null) {
			//already there
		} else {
			LifecycleCustoHandler lch = new LifecycleCustoHandler(context);
			String entityFamilyId = lch.getFamilyIDFromPolicy(policy);
			if(null == entityFamilyId || entityFamilyId.trim().isEmpty()){
				
			} else {
				TransitionCustoExchange[] txChangeOrder = lch.getTransitions(context, policy);

				transitionCustoNames = new Hashtable(10);
				for (int i=0; i<txChangeOrder.length; i++) {
					transitionCustoNames.put(txChangeOrder[i].getTransitionName(), txChangeOrder[i].getTransitionNLSName());
				}

				// The names are cached under the bare policy name, without tenant or language.
				CacheUtil.setCacheObject(context,policy,transitionCustoNames);
			}
		}
		_logger.debug("after transitionCustoNames ELAPSED:"+(System.currentTimeMillis()-startTime));
		//hidden states of the policy, filtered out of the graph
		ArrayList hiddenStatesinPolicy =new ArrayList();
		systemOutIfOK("In getMaturityGraphJSONFromPolicy, before test of IRPCERType, which = "+coretype);
		if(coretype.equalsIgnoreCase("Entity") || coretype.equalsIgnoreCase("Reference")||coretype.equalsIgnoreCase("No")) {
			
			List hiddenStatesInfo=(List)((CacheManager)CacheManager.getInstance()).getValue(context,CacheManager._entityNames.HIDDEN_STATES,new String[]{policy});
			_logger.debug("after hiddenStatesinPolicy ELAPSED:"+(System.currentTimeMillis()-startTime));

			ArrayList validStates = new ArrayList();

			//States
			JSONArray states = new JSONArray();
			//Transitions
			JSONArray transitions = new JSONArray();

			String transitionName = null;
			int visuorder = 0;
		systemOutIfOK("before createPolicyStates");
			PolicyStateList ps_list = PolicyStateList.createPolicyStates(context, policy);
		systemOutIfOK("Right after PolicyStateList.createPolicyStates, number of states is "+Integer.toString(ps_list.size()));
			_logger.debug("after createPolicyStates ELAPSED:"+(System.currentTimeMillis()-startTime));
			final int statesSize = ps_list.size();
			// The hidden names enter the final filters only when the policy has more states than
			// hidden names. The loop below skips hidden states on its own test, except in a
			// single-state policy.
			if(statesSize>hiddenStatesInfo.size()) {
				hiddenStatesinPolicy.addAll(hiddenStatesInfo);
			}
			for (Iterator statesIterator = ps_list.iterator(); statesIterator.hasNext(); ) {
				PolicyState policyState  = (PolicyState) statesIterator.next();
				String stateName = policyState.getName();
systemOutIfOK("in states iterator loop, stateName: "+stateName);
				if (hiddenStatesInfo.contains(stateName) && statesSize  >1) {
					continue;
				}
				JSONObject stateJSON = new JSONObject();
				String tempActiveColor = "emxFramework.State."+policy+"."+stateName+".color.active";
				String tempInactiveColor = "emxFramework.State."+policy+"."+stateName+".color.inactive";
				String tempStateTT = "emxFramework.State."+policy+"."+stateName+".tooltip";
				String activeColorNLSKey = tempActiveColor.replaceAll("\\s","_");
				String inactiveColorNLSKey = tempInactiveColor.replaceAll("\\s","_");
				String stateTTNLSKey = tempStateTT.replaceAll("\\s","_");
				
				// Colors use the same chain as getStatesAttrFromPolicy but without a fixed
				// default, so an unresolved color ends as the last module lookup result. The
				// tooltip follows the same four steps with the .tooltip suffix.
				String activeColor = NLSHelper.getNLSStringFrameworkS(activeColorNLSKey,context);
				String inactiveColor = NLSHelper.getNLSStringFrameworkS(inactiveColorNLSKey,context);
				String tooltip = NLSHelper.getNLSStringFrameworkS(stateTTNLSKey,context);


				if(activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
					activeColor = NLSHelper.getNLSStringS(activeColorNLSKey,context);
					if(activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
						String altNLSStateActiveColor = "emxFramework."+stateName+".color.active";
                        altNLSStateActiveColor = altNLSStateActiveColor.replaceAll("\\s", "_");
						activeColor = NLSHelper.getNLSStringFrameworkS(altNLSStateActiveColor, context);
						if (activeColor==null || activeColor.trim().isEmpty() || activeColor.contains("emxFramework")) {
							activeColor = NLSHelper.getNLSStringS(altNLSStateActiveColor, context);
							
						}
					}
				}
				if(inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
					inactiveColor = NLSHelper.getNLSStringS(inactiveColorNLSKey, context);
					if (inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
						String altNLSStateInactiveColor = "emxFramework."+stateName+".color.inactive";
                        altNLSStateInactiveColor = altNLSStateInactiveColor.replaceAll("\\s", "_");
						inactiveColor = NLSHelper.getNLSStringFrameworkS(altNLSStateInactiveColor, context);
						if (inactiveColor==null || inactiveColor.trim().isEmpty() || inactiveColor.contains("emxFramework")) {
							inactiveColor = NLSHelper.getNLSStringS(altNLSStateInactiveColor, context);
							
						}
					}
				}

				if(tooltip==null || tooltip.trim().isEmpty() || tooltip.contains("emxFramework")) {
					tooltip = NLSHelper.getNLSStringS(stateTTNLSKey, context);
					if (tooltip==null || tooltip.trim().isEmpty() || tooltip.contains("emxFramework")) {
						String altNLSStateTooltip = "emxFramework."+stateName+".tooltip";
                        altNLSStateTooltip = altNLSStateTooltip.replaceAll("\\s", "_");
						tooltip = NLSHelper.getNLSStringFrameworkS(altNLSStateTooltip, context);
						if (tooltip==null || tooltip.trim().isEmpty() || tooltip.contains("emxFramework")) {
							tooltip = NLSHelper.getNLSStringS(altNLSStateTooltip, context);
							
						}
					}

				}
				stateJSON.put("stateSysName", stateName);
				stateJSON.put("stateUserName", getNLStringForStateName(context, policy, stateName));
				stateJSON.put("visuorder", visuorder);
				stateJSON.put("activeColor", activeColor);
				stateJSON.put("inactiveColor", inactiveColor);
				stateJSON.put("tooltip", tooltip);
systemOutIfOK("stateJSON = "+stateJSON.toString());
				visuorder++;
				states.put(stateJSON);

				// Each branch of the policy state becomes one transition whose signatures are read
				// for objectId.
				PolicyStateBranchList transition_map =policyState.getPolicyStateBranchList(context);
systemOutIfOK("right after policyState.getPolicyStateBranchList");
				for (Iterator stateBranchIterator = transition_map.iterator(); stateBranchIterator.hasNext();) {
					long perf = System.currentTimeMillis();
					PolicyStateBranch policyStateBranch = (PolicyStateBranch) stateBranchIterator.next();
					transitionName = policyStateBranch.getName();
					_logger.debug("transitionName: {}", transitionName);
					JSONObject transitionJSON = new JSONObject();
					transitionJSON.put("sourceState", stateName);
					transitionJSON.put("targetState", transitionName);
					// Both ends of every transition are recorded, so the state filter can drop
					// states that no transition touches.
					validStates.add(stateName);
					validStates.add(transitionName);
systemOutIfOK("in PolicyStateBranchList iterator, sourceState = "+stateName+" tartgetState = "+transitionName);
					Iterator signaturesIterator = policyStateBranch.getPolicyBusSignatureList(context, objectId ).iterator();
					JSONArray signatures = new JSONArray();
					// A branch without signatures still gets one placeholder entry. Its username
					// comes from emxFramework.<policy>.<state>.<target> with all whitespace
					// removed rather than replaced by underscores.
					if (!signaturesIterator.hasNext()) {
						JSONObject signatureJSON = new JSONObject();
						String displayName= NLSHelper.getNLSStringFrameworkS(("emxFramework."+policy+"."+stateName+"."+transitionName).replaceAll("\\s",""), context);
						signatureJSON.put("username", displayName);
						signatures.put(signatureJSON);

					}
					while (signaturesIterator.hasNext()) {
						PolicyBusSignature signature = (PolicyBusSignature) signaturesIterator.next();
						JSONObject signatureJSON = new JSONObject();
						{
							String sigName = signature.getName();
							_logger.debug("Signature: {}", sigName);
						
							signatureJSON.put("name", signature.getName());
							// A custom transition name takes precedence over the framework string
							// emxFramework.Lifecycle.<signature>.
							if (null != transitionCustoNames && signature!=null && transitionCustoNames.containsKey(sigName) ) {
								String textToDisplay = (String)transitionCustoNames.get(sigName);
								signatureJSON.put("username",textToDisplay);
							} else {
								String displayName= NLSHelper.getNLSStringFrameworkS("emxFramework.Lifecycle."+sigName, context);
								signatureJSON.put("username",displayName);
							}
							signatureJSON.put("signer", signature.getSigner());
							signatureJSON.put("comment", signature.getComment());
							signatureJSON.put("signed", signature.isSigned());
							signatureJSON.put("approved", signature.isApproved());
							signatureJSON.put("rejected", signature.isRejected());
							signatureJSON.put("ignored", signature.isIgnored());
						}
						signatures.put(signatureJSON);
systemOutIfOK("in signaturesIterator iterator,signatureJSON= "+signatureJSON.toString());
					}
					transitionJSON.put("signatures", signatures);
					transitions.put(transitionJSON);
					_logger.debug("whileloop iter:"+(System.currentTimeMillis()-perf));
				}
				_logger.debug("after while statesIterator ELAPSED so far:"+(System.currentTimeMillis()-startTime));
			}// for States
			//filter the transition, if it contains hidden states remove the ones to target
			JSONArray returnTransitions = new JSONArray();
			JSONArray returnStates = new JSONArray();
			for (int t1 =0; t1< transitions.length(); t1++){
				JSONObject transition = transitions.getJSONObject(t1);
				String target_state = transition.getString("targetState");
				String source_state = transition.getString("sourceState");

				if (hiddenStatesinPolicy.indexOf(target_state)==-1 && hiddenStatesinPolicy.indexOf(source_state)==-1)
					returnTransitions.put(transition);

			}
			//filter states if it is included inside the hidden list or removed from the transition ignore
			for(int s1=0; s1< states.length(); s1++){
				JSONObject state = states.getJSONObject(s1);
				String state_visu = state.getString("stateSysName");
				if (hiddenStatesinPolicy.indexOf(state_visu)==-1
						&& ( validStates.contains(state_visu) || state_visu.equalsIgnoreCase("Cancelled") || states.length()==1 ))
				{
					returnStates.put(state);
				} else {
					systemOutIfOK("removing state from the list: "+state_visu);
				}
			}


			hiddenStatesinPolicy.clear();
			maturityInfo.put("states", returnStates);
			maturityInfo.put("transitions", returnTransitions);
			policyJSON.put("maturityGraph", maturityInfo);
		}
		_logger.debug("getMaturityGraphJSONFromPolicy ELAPSED:"+(System.currentTimeMillis()-startTime));
		systemOutIfOK("getMaturityGraphJSONFromPolicy:"+policyJSON.toString());
		return policyJSON;
	}
	
	/**
	 * Fills the JSON objects of dataObject_Map in place from two batch reads, one for ids starting
	 * with cid: and one for the rest. Each policy's graph is stored once in policyJSONMap. Objects
	 * with aggregated representations get their rep children added to dataObject_Map, and a
	 * recursive call on a map of just those children completes them, its error messages appended
	 * to the result. Any exception is printed, logged and rethrown.
	 */
	private String getMaturityInfoV2(matrix.db.Context context, HashMap dataObject_Map, HashMap 
			policyJSONMap,
					 HashMap<String, String> classNameMap,
									 HashMap<String, String> typePolicyNameMap, HashMap<String, Integer> repFilterMap) throws Exception {

		String errorMsg = "";
		_logger.entry("getMaturityInfoV2");


		_logger.debug("sorting into CID and non-CID");
		int arrayCountNonCid = 0, arrayCountCid = 0, countCid = 0, countNonCid = 0;

		// Keys are split by the cid: prefix; keys p1 and cid:x give a non-CID array [p1] and a CID
		// array [cid:x]. An array stays null when no key of its kind exists, and its pass is
		// skipped.
		String[] chunks = new String[dataObject_Map.keySet().size()];

		dataObject_Map.keySet().toArray(chunks);
		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i].startsWith("cid:")) {
				arrayCountCid++;
			} else {
				arrayCountNonCid++;
			}

		}
		String cidPIDs[] = null;
		if(arrayCountCid > 0) {
			cidPIDs = new String[arrayCountCid];
		}
		String nonCidPIDs[] = null;
		if(arrayCountNonCid > 0) {
			nonCidPIDs = new String[arrayCountNonCid];
		}

		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i].startsWith("cid:")) {
				cidPIDs[countCid++] = chunks[i];
			} else {
				nonCidPIDs[countNonCid++] = chunks[i];
			}
		}

		StringList getSelect1 = getSelectables();
		StringList getSelect2 = getSelectables_cid();
		long perf = System.currentTimeMillis();
		_logger.debug("num CID:"+countCid);
		_logger.debug("num non-CID:"+countNonCid);
		// Pass 0 reads non-CID ids with getSelectables; pass 1 reads CID ids with
		// getSelectables_cid.
		for (int i = 0; i <2; i++) {
			String[] array = null;
			StringList selectables = null;
			boolean isCID = false;			

			int count = 0;
			if (i==0) {
				array = nonCidPIDs;
				selectables = getSelect1;
				count= arrayCountNonCid;
				if(count ==0) {continue;}
			} else {
				array = cidPIDs;
				selectables = getSelect2;
				count= arrayCountCid;
				isCID = true;
				if(count ==0) {continue;}
			}
			try {

				_logger.debug("before getSelectBusinessObjectData, localPids ="+array.toString());
				_logger.debug("before getSelectBusinessObjectData, localSelectables ="+selectables.toString());

                // One batch select per kind fetches all selectables for every id in the array.
                BusinessObjectWithSelectList bosResult1 = BusinessObject.getSelectBusinessObjectData(context, array, selectables, false);
				
				_logger.debug("getSelectBusinessObjectData Time:"+(System.currentTimeMillis()-perf));
				for (Iterator boIt = bosResult1.iterator(); boIt.hasNext();) {
					_logger.debug("Top of getSelectBusinessObjectData while iterator");
					long perf2=System.currentTimeMillis();
					BusinessObjectWithSelect busObj = (BusinessObjectWithSelect) boIt.next();
					String type = null;
					String revision = null;
					String pid = null;
					String name = null;
					String policy = null;
					String current = null;
					String usage = null;
					String software = null;
					String organization = null;
					String organizationTitle = null;
					String project = null;
					String projectTitle = null;
					String projectMember= null;
					String systemModelTitle = null;

					type = busObj.getSelectData("type");
					name = busObj.getSelectData("name");
					software = busObj.getSelectData("interface[Software]");
					if (isCID) {
						String fullcontenturl = busObj.getSelectData(FULLCONTENTURL);
						// For CID objects the map key is rebuilt from fullcontenturl as everything
						// before its last slash, so a/b/c gives a/b. The lookup below finds the
						// input entry only when this equals the original key.
						pid = fullcontenturl.substring(0, fullcontenturl.lastIndexOf("/"));
						organization = busObj.getSelectData(BRANCH_ORGANIZATION);
						systemOutIfOK("in the getSelectBusinessObjectData iteration, org = "+organization);
						organizationTitle = busObj.getSelectData(BRANCH_ORGANIZATION_TITLE);
						project = busObj.getSelectData(BRANCH_PROJECT);
						projectTitle = busObj.getSelectData(BRANCH_PROJECT_TITLE);
						projectMember = busObj.getSelectData(BRANCH_OWNER);
						revision = busObj.getSelectData(BRANCH);
						systemModelTitle= busObj.getSelectData("attribute[SystemModel.Title]");
						systemOutIfOK("in the getSelectBusinessObjectData iteration, revision = "+revision);
						policy = busObj.getSelectData(BRANCH_POLICY);
						current = busObj.getSelectData(BRANCH_CURRENT);
					} else {
						pid = busObj.getSelectData("physicalid");
						organization = busObj.getSelectData(ORGANIZATION);
						organizationTitle = busObj.getSelectData(ORGANIZATION_TITLE);
						project = busObj.getSelectData(PROJECT);
						projectTitle = busObj.getSelectData(PROJECT_TITLE);
						projectMember = busObj.getSelectData(OWNER);
						revision = busObj.getSelectData("revision");
						policy = busObj.getSelectData("policy");
						current = busObj.getSelectData("current");
					}
					JSONObject responseJSON = (JSONObject) dataObject_Map
							.get(pid);
						
						//Name / Title / ExternalID
						_logger.debug("Checking variation of attributes to determine name/title/externalid...");
						String vName = busObj.getSelectData(DomainConstants.SELECT_ATTRIBUTE_VNAME);
                        String synopsis = busObj.getSelectData(DomainConstants.SELECT_ATTRIBUTE_SYNOPSIS);
                        String externalID = busObj.getSelectData("attribute[PLMEntity.PLM_ExternalID]");
                        String documentsTitle = busObj.getSelectData("attribute[DOCUMENTS.Title]");
                        String attributeTitle = busObj.getSelectData("attribute[Title]");

                        // Name precedence: V_Name, external id, DOCUMENTS.Title, SystemModel.Title
                        // (read only for CID objects), Title, synopsis, then the object name;
                        // blank values are skipped.
                        String finalName="";
                        if(vName != null && !vName.trim().isEmpty()) { finalName = vName; }
						else if (externalID != null && !externalID.trim().isEmpty()) { finalName = externalID; }
						else if (documentsTitle != null && !documentsTitle.trim().isEmpty()) { finalName = documentsTitle; }
                        else if (systemModelTitle != null && !systemModelTitle.trim().isEmpty()) {finalName = systemModelTitle;}
                        else if (attributeTitle != null && !attributeTitle.trim().isEmpty()) {finalName = attributeTitle;}
						else if (synopsis != null && !synopsis.trim().isEmpty()) { finalName = synopsis; }
						else {finalName = name;}
						
						_logger.debug("Finished checking variation of attributes to determine name/title...:"+finalName);

					    usage = busObj.getSelectData(_attUsage);
                        boolean isPartInstance=false;
                        // A missing usage becomes empty. Usage 3DPart marks a part instance, which
                        // changes its icon and prevents rep expansion.
                        if (null == usage) {
                            usage = "";
                        }
                        else {
                            if(usage.equals("3DPart")){
                                isPartInstance = true;
                            }
                        }

                        _logger.debug("putting into output object...");
                        responseJSON.put("usage", usage);
                        responseJSON.put("type", type);
					    responseJSON.put("revision", revision);
					    responseJSON.put("name", finalName);
                        // The type display name comes from the shared cache keyed by tenant,
                        // language, type and usage.
                        responseJSON.put("typeDisplayName",getTypeDisplayName(context,type,usage));

                        responseJSON.put("hasSoftwareInterface", software);
						responseJSON.put("organization", organization);
						responseJSON.put("organizationTitle", organizationTitle);
                        responseJSON.put("project", project);
                        responseJSON.put("projectTitle", projectTitle);
                        responseJSON.put("responsibleName", projectMember);
                        // responsibleName and responsibleFullName both carry the owner value
                        // exactly as read.
                        responseJSON.put("responsibleFullName", projectMember);

                        responseJSON.put("policy", policy);
					    responseJSON.put("current", current);
					    // The current state's display name uses the same framework key as the
					    // graph's stateUserName.
					    responseJSON.put("currentStateUserName", getNLStringForStateName(context, policy, current));
					
						String isOnceInstantiable = busObj.getSelectData(_attIsOnceInstantiable);
						// A missing isOnceInstantiable gives false.
						if (null == isOnceInstantiable) {
						    isOnceInstantiable = "";
	                        responseJSON.put("isOnceInstantiable", Boolean.FALSE);
						}else {
						responseJSON.put("isOnceInstantiable", Boolean.parseBoolean(isOnceInstantiable));
						}
					String derived = busObj.getSelectData("type.derived");

					_logger.debug("Checking interfaces...");
					
					JSONObject interfaces = new JSONObject();					
					if(software.equalsIgnoreCase("TRUE")){
						interfaces.put("Software","Software");
					}
					responseJSON.put("InterfaceList", interfaces);
					
					//icon url
					_logger.debug("Right before getIconRelativeUrl");
					// An imageUrl the caller already supplied, meaning non-blank and not the text
					// null, is kept; 3DPart objects are overridden just below regardless.
					if(!containsImageUrl((JSONObject)dataObject_Map.get(pid))) {
						String imageUrl = getIconRelativeUrl(context, pid, type);
						responseJSON.put("imageUrl",imageUrl);
					}
					if(isPartInstance) {
						if(type.equals("3DShape")){
							responseJSON.put("imageUrl", getIconRelativeUrl(context, pid,"3DShape"));
						}else{
							responseJSON.put("imageUrl", getIconRelativeUrl(context, pid,"VPMReference[3dpart]"));
						}
					}

					
					boolean isEntity = true;
					String coretype = "No";
					// Kind of PLMEntity yields coretype Reference and anything else Entity. The
					// value decides whether getMaturityGraphJSONFromPolicy looks up custom
					// transition names.
					if(isClassKindOf(context, type, "PLMEntity",classNameMap)) {
						isEntity = false;
						coretype = "Reference";
					} else {
						coretype = "Entity";
					}
					responseJSON.put("coretype", coretype);

					_logger.debug("before getMaturityGraphJSONFromPolicy");
					// The first object of each policy supplies the object id whose signatures
					// appear in that policy's graph; later objects with the same policy share it.
					if (!policyJSONMap.containsKey(policy)) {
						_logger.debug("policyJSONMap did not contain policy:"+policy);
						policyJSONMap.put(policy,getMaturityGraphJSONFromPolicy(context, coretype, new BusinessObject(pid), policy,pid));
					}else {
						_logger.debug("policyJSONMap DID contain policy:"+policy);
					}
					_logger.debug("after getMaturityGraphJSONFromPolicy");
					if (!isCID){
						_logger.debug("adding to typePolicyNameMap:"+type + " AND "+policy);
						if (!typePolicyNameMap.containsKey(type))
							typePolicyNameMap.put(type,policy);
					}
					boolean isRep = false;
					if(!isCID)
						isRep = Boolean.parseBoolean(busObj.getSelectData("from[VPMRepInstance]"));
					boolean isInst = false;
					if(!isCID && coretype.equals("Reference"))
						isInst = Boolean.parseBoolean(busObj.getSelectData("from[VPMInstance]"));

					// True only when the map holds a single object at this moment, that object has
					// a rep or instance relation, and usage is not 3DPart. The instance relation
					// is read only for non-CID References.
					responseJSON.put(isSingleIRPCAsembly, (dataObject_Map.size() == 1 && (isRep||isInst)) && !usage.equalsIgnoreCase("3DPart") ); // single PID
					_logger.debug("hasReps:"+isRep);
					// Rep children are expanded only for non-CID, non-3DPart objects that have a
					// VPMRepInstance relation.
					if (!isCID && !isPartInstance && isRep) {
						_logger.debug("Calling getRepChildren");
						List repChildren = LifecycleCommandManager.getRepChildren(context, new DomainObject(pid), LifecycleCommandManager.createAggRepMaturityFilter(context, repFilterMap, typePolicyNameMap, type));
						Iterator repChildIter = repChildren.iterator();
						HashMap getRepMap = new HashMap();
						_logger.debug("repChildren size:"+repChildren.size());

						while (repChildIter.hasNext()) {
							DomainObject repChild = (DomainObject)repChildIter.next();
							String repChildId = repChild.getInfo(context,"physicalid");
                            String softwareInterface = repChild.getInfo(context,"interface[Software]");
                            JSONObject repChildJSON = new JSONObject();
							BusinessObject businessObject2 = new BusinessObject(repChildId);

							repChildJSON.put("physicalid",repChildId);
							businessObject2.open(context);
							String repChildRevision = businessObject2.getRevision();
							repChildJSON.put("revision", repChildRevision);
							// The same repChildJSON goes into both getRepMap and dataObject_Map,
							// so the recursive call below completes the entry that ends up in the
							// reply.
							getRepMap.put(repChildId, repChildJSON);
							String attrValue = businessObject2.getAttributeValues(context,"PLMEntity.V_Name").getValue();
							String extIdValue = businessObject2.getAttributeValues(context,"PLMEntity.PLM_ExternalID").getValue();
							String objectDisplayName = "";
							if (attrValue == null || (attrValue != null && attrValue.trim().isEmpty())) {
								if(extIdValue==null || (extIdValue != null && extIdValue.trim().isEmpty())) {
									objectDisplayName = businessObject2.getName();
								}else {
									objectDisplayName = extIdValue;
								}
							} else {
								objectDisplayName = attrValue;
							}
							

							repChildJSON.put("name",objectDisplayName);
							repChildJSON.put("isAggregateRep", true);
							repChildJSON.put("imageUrl", getIconRelativeUrl(context,repChildId , businessObject2.getTypeName()));
                            repChildJSON.put("hasSoftwareInterface", softwareInterface);
                            JSONObject interfaceListRepChildJson = new JSONObject();
                            if(softwareInterface.equalsIgnoreCase("TRUE")){
                                interfaceListRepChildJson.put("Software","Software");
                            }
                            repChildJSON.put("InterfaceList", interfaceListRepChildJson);
							dataObject_Map.put(repChildId, repChildJSON);
						}
						//recursive
						_logger.debug("calling getMaturityInfoV2 for agg reps");
						// The recursion batch-reads only the children and may expand their own
						// reps. policyJSONMap and the other maps are shared, so a policy already
						// built is not built again.
						errorMsg = errorMsg.concat(getMaturityInfoV2(context, getRepMap, policyJSONMap, classNameMap, typePolicyNameMap, repFilterMap));
					}
					_logger.debug("Iter Time:"+(System.currentTimeMillis()-perf2));
				}

			} catch(Exception e){
				e.printStackTrace();
				_logger.debug("catch Exception in getSelectBusinessObjectData, e ="+e.getLocalizedMessage());
				throw e;
			}
		}
		_logger.debug("end of getSelectBusinessObjectData, errorMsg ="+errorMsg);
		return errorMsg;
	}
	/**
	 * True only for an imageUrl that is present, non-blank and not the text null in any letter
	 * case.
	 */
	private boolean containsImageUrl(JSONObject jso) throws MatrixException {
		boolean ret = false;
		if(jso.contains("imageUrl")) {
			String imgUrl = (String) jso.get("imageUrl");
			if(!imgUrl.trim().equalsIgnoreCase("null") && !imgUrl.trim().isEmpty()){
				ret = true;
			}
		}
		return ret;

	}

    /**
     * Maps each data entry to the entry JSONObject itself, keyed by its physicalid or, when that
     * is absent, by id. Entries with an empty id are skipped and a repeated id keeps the last
     * entry. An entry with neither key, or a payload without data, throws an exception.
     */
    HashMap getPIDsFromInput(String payload) throws Exception
    {
		HashMap pidObjectMap = new HashMap();
        JSONObject input = new JSONObject(payload);

        if (input.contains("data")) {
			JSONArray data = (JSONArray) input.get("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                if (!jsonObject.contains("physicalid")) {
                    if (jsonObject.contains("id")) {
                        String objectId = (String) jsonObject.get("id");
                        if (objectId != null && objectId.length() > 0) {
                            pidObjectMap.put(objectId, jsonObject);
                        }
                    } else {
                        throw new Exception("ERROR: Incorrect input format: \"physicalid\" not defined");
                    }
                } else {
                    String physicalId = (String) jsonObject.get("physicalid");
                    if (physicalId != null && physicalId.length() > 0) {
                        pidObjectMap.put(physicalId, jsonObject);
                    }
                }
            }
            return pidObjectMap;
        } else {
            throw new Exception("ERROR: Incorrect input format: \"data\" not defined");
        }
    }
    /**
     * Returns 1 to promote, -1 to demote or 0 when the target equals the current state, comparing
     * positions from getStateOrderMap cached in policyCache. Only adjacent moves pass: with A, B,
     * C at 0, 1, 2 and current B, C gives 1, A gives -1 and B gives 0; from A, target C throws the
     * nopathtostate message. An unknown state throws the invalidstate message, and non-CID
     * PLMEntity objects always get 1. The method is synchronized on the class, which serializes
     * access to the shared policyCache.
     */
    public static synchronized int getRequestType(matrix.db.Context context, String id, String toState) throws Exception {
		int returnValue = 0;
    	try  {
			BusinessObject bo = new BusinessObject(id);
			DomainObject domainObject = new DomainObject(bo);
			// A null target returns 0 before any database read.
			if (toState == null)
			{
				return 0;
			}
			String policyName, currentState;
			if (LifecycleServices.isCID(id)) {
				StringList selects = new StringList();
				selects.addAll(Arrays.asList(new String[] { BRANCH_POLICY, BRANCH_CURRENT }));
				BusinessObjectWithSelect busObjWithSelect = bo.select(context, selects);
				policyName = busObjWithSelect.getSelectData(BRANCH_POLICY);
				currentState = busObjWithSelect.getSelectData(BRANCH_CURRENT);
			} else {
				StringList selects = new StringList();
				selects.addAll(Arrays.asList(new String[] { "policy", "current" }));
				BusinessObjectWithSelect busObjWithSelect = bo.select(context, selects);
				policyName = busObjWithSelect.getSelectData("policy");
				currentState = busObjWithSelect.getSelectData("current");
			}
			// Cache keys join policy and state with a pipe, e.g. Design|B for state B of policy
			// Design.
			String policyCurrentState = policyName + "|" + currentState;
			String policyToState = policyName + "|" + toState;
			String currentStateOrder = (String) policyCache.get(policyCurrentState);
			String toStateOrder = (String) policyCache.get(policyToState);
			// Only a miss reads the policy; both orders are cached afterwards, while a state
			// absent from the policy is not cached.
			if (currentStateOrder == null || toStateOrder == null) {
				HashMap<String, String> stateOrderMap = getStateOrderMap(context, policyName);
				if (stateOrderMap.containsKey(currentState)) {
					currentStateOrder = (String) stateOrderMap.get(currentState);
					policyCache.put(policyCurrentState, currentStateOrder);
				}
				if (stateOrderMap.containsKey(toState)) {
					toStateOrder = (String) stateOrderMap.get(toState);
					policyCache.put(policyToState, toStateOrder);
				}
			}

			if (toStateOrder == null || toStateOrder.length() == 0 || currentStateOrder == null || currentStateOrder.length() == 0) {
				String strMsg = NLSHelper.getNLSStringS("maturity.error.invalidstate", context);
				if (strMsg!=null) {
				    String translatedTemplateMessage=MessageUtil.substituteMessageArgs(context, strMsg, new Object[]{toState}, MessageUtil.getLocale(context ));
					throw new MatrixException(translatedTemplateMessage);
				}
			}

			int intToState = Integer.parseInt(toStateOrder);
			int intCurrentState = Integer.parseInt(currentStateOrder);

			// The PLMEntity check runs after the order validation, so an unknown target still
			// throws for these objects.
			Boolean oncePMI;
			if (!LifecycleServices.isCID(id) && domainObject.isKindOf(context, "PLMEntity"))
				oncePMI = true;
			else
				oncePMI = false;
			if (oncePMI != null && oncePMI) {
				returnValue = 1;
			}
			else if (intToState < intCurrentState) {
				if (intToState + 1 != intCurrentState) {
					String strMsg = NLSHelper.getNLSStringS("maturity.error.nopathtostate", context);
					if (strMsg!=null) {
						String translatedTemplateMessage = MessageUtil.substituteMessageArgs(context, strMsg, new Object[]{toState}, MessageUtil.getLocale(context ));
						throw new MatrixException(translatedTemplateMessage);
					}
				}
				returnValue = -1; // demote
			} else if (intToState > intCurrentState) {
				if (intToState - 1 != intCurrentState) {
					String strMsg = NLSHelper.getNLSStringS("maturity.error.nopathtostate", context);
					if (strMsg!=null) {
						String translatedTemplateMessage = MessageUtil.substituteMessageArgs(context, strMsg, new Object[]{toState}, MessageUtil.getLocale(context ));
						throw new MatrixException(translatedTemplateMessage);
					}
				}
				returnValue = 1; // promote
			} else {
				returnValue = 0;
			}



		}catch (Exception exception) {
    		exception.printStackTrace();
    		throw exception;
    	}
		return returnValue;
	}


	/**
	 * Static state-order cache keyed policy|state with positions stored as strings; this class
	 * only adds entries to it.
	 */
	private static final Map policyCache = new HashMap();
	/**
	 * Maps each trimmed state name of a policy to its position as a string, from the
	 * pipe-separated state dump. States A|B|C give A=0, B=1, C=2, while a single state A gives
	 * A=1. A blank policy name, an empty result or any command failure yields an empty map, which
	 * getRequestType reports as an invalid state.
	 */
	private static HashMap<String, String> getStateOrderMap(matrix.db.Context context, String policyName) {

    	HashMap<String, String> stateOrderHashMap = new HashMap<String, String>();
    	if (policyName == null || policyName.trim().isEmpty())
    		return stateOrderHashMap;
    	final String printPolicyByName= "print policy $1 select $2 dump $3";
    	ArrayList programArgs = new ArrayList();
    	programArgs.addAll(Arrays.asList(new String[]{policyName, "state", "|"}));
    	MQLCommand mqlCommand = new MQLCommand();
    try {
    mqlCommand.executeCommand(context, printPolicyByName, programArgs);
    String statesStr = mqlCommand.getResult();

    if (statesStr == null || statesStr.trim().isEmpty()) {
    	return stateOrderHashMap;
    }
    String[] states = statesStr.split("\\|");
    if (states.length == 1)
    {
    		// If only 1 state, then there is no transition to be done, the current state is the only allowed state.
    		stateOrderHashMap.put(states[0].trim(), "1");
    }
    else
    {
    	for (int i=0; i < states.length; i++)
    	{
    		// Positions start at 0 and follow the order of the dump.
    		stateOrderHashMap.put(states[i].trim(), new Integer(i).toString());
    	}
    }

    } catch (Exception e) {
    	stateOrderHashMap.clear();
    }
    return stateOrderHashMap;
    }
	
	/**
	 * Publishes a statusChanged event with predicate state for each CID result, carrying the new
	 * current state; non-CID results are skipped. A failure to send one event is logged and the
	 * loop continues. Any other failure stops the loop and is only logged, so callers never
	 * receive an exception from here.
	 */
	private void sendEvents(matrix.db.Context context, JSONObject input, JSONArray results)  throws MatrixException {
		try {
			_log("preparing to send events");
			// events are sent only for CID objects
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				String pid = result.getString("physicalid");
				if (!LifecycleServices.isCID((pid)))
					continue;
				String currState = result.getString("current");
				// The value object is {"@type": "xs:String", "Value": <current>}, built with the
				// shared builder factory.
				JsonObject valueObject = JSON_BUILDER_FACTORY.createObjectBuilder().add("@type", "xs:String").add("Value", currState).build();
				BusinessObject subjectBO = new BusinessObject(pid);
				String eventType = "statusChanged";
				_logger.debug("eventType = {}", eventType);
				_logger.debug("subjectBO ID = {}", pid);
				_logger.debug("objectMap = {}", valueObject);
                String predicate = "state";
                _logger.debug("predicate = {}", predicate);
                try {
                	long perf = System.currentTimeMillis();
                	MessageConnector.sendEventMessage(context, eventType, pid, subjectBO.getTypeName(context), valueObject, predicate);
                	_logger.debug("########EVENT PCS: Message Connector send time (ms): " + (System.currentTimeMillis() - perf));
                } catch (Exception e) {
                	_logger.debug("MessageConnector.sendEventMessage Failed");
                    e.printStackTrace();
                }
			}
		} catch (Exception e) {
			_logger.catching(e); 
		}
		
	}
	/**
	 * Created with a null configuration map, which gives the default builder settings.
	 */
	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);

	//Obtain the statesUserName for the current Language
    public static String getStateUserName(matrix.db.Context context,
			String policy, String stateName) throws Exception {
    	// Defaults to the system name, so an unknown state returns stateName itself. A cache hit
    	// scans the whole cached MaturityState list and keeps the last match. A miss recomputes
    	// the states through getStatesAttrFromPolicy on a fresh MaturityResource and stops at the
    	// first match.
    	String stateUserName = stateName;
    	String key = getCachedPoliciesKey(context, policy, "states");
		ArrayList policyStates = (ArrayList)CacheUtil.getCacheObject(context, key);
    	if(policyStates==null){
    		MaturityResource maturRes = new MaturityResource();
    		String policyName = policy;
    		JSONObject  policyJSON = new JSONObject();
    		maturRes.getStatesAttrFromPolicy(context, policyName, policyJSON);
    		JSONArray statesAttr = policyJSON.getJSONArray("states");
    		for(int i = 0 ; i<statesAttr.length();i++){
    			JSONObject state = statesAttr.getJSONObject(i);
    			String sysName = state.getString("stateSysName");
    			if(sysName!=null && sysName.equals(stateName)) {
    				stateUserName = state.getString("stateUserName");
    				break;
    			}
    		}
    	}else{
    		 Iterator iter=null;
    		 for (ListIterator li=policyStates.listIterator() ; li.hasNext() ; ){
    			 MaturityState state = (MaturityState)li.next();
    			 String sysName = state.getStateSysName();
    			 if(sysName.equals(stateName)){
    				 stateUserName= state.getStateUserName();
    			 }
    		 }
    	}
    	return stateUserName;
    }
    /**
     * Only the language part of the locale enters cache keys, so en_US and en_GB share entries.
     */
    private static String getLangFromContextForCacheKey(matrix.db.Context context) {
    	return context.getLocale().getLanguage();
    }
    
}
