/*
 * Exposes POST endpoints under /duplicate that copy objects and that list duplicate options.
 * implementationFactory asks LifecycleCommandManager.FilterObjectsByImplementation to split the
 * request by handler and returns pairs: unsupported objects carry a null handler, and supported
 * groups carry a handler built by reflection around an API object. duplicateStructure runs all
 * groups inside one database transaction opened by getContext, optionally places the copies in a
 * folder through attachToFolder, and finally commits or aborts through closeContextTransaction
 * according to the overall status. GetOptions uses the same pairing without a transaction and only
 * collects each handler's options.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateItf;
import com.lanvebex.lifecycle.services.FolderServices;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/duplicate")
public class DuplicateResource extends RestService {
	/**
	 * Logs the entry and exit of each endpoint with its body and result, plus any caught
	 * exception.
	 */
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass().getName());

	@POST
	@Path("/structure")
	@Consumes( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	@Produces( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	public Response duplicateStructure(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {

    	_logger.entry(body);
    	JSONObject result = new JSONObject();
        
    	matrix.db.Context context = null;
    	try{
	        // Passing true opens the transaction that every Duplicate call and folder step share;
	        // both the success path and the catch below close it.
	        context = getContext(request, true);
	        
	        JSONObject jsonObj = new JSONObject(body);
	
	        // The folder id is read once and applied to every group's results.
	        String folderIdStr = (String) JSONHelpers.getJSONObject(jsonObj, "folderid", null);
			List<Pair<Object,JSONObject>> list = implementationFactory(context, jsonObj);
	
			JSONArray results_array = new JSONArray();
			JSONArray report_array = new JSONArray();
			String status = "success";
	
			/*
			 * Iterate over list
			 */
			for (Pair<Object,JSONObject> pair : list) {
				// Pairs built from the filter's report have a null handler and stand for objects
				// that no implementation supports.
				ENOLifecycleDuplicateItf api = (ENOLifecycleDuplicateItf) pair.first;
				JSONObject data = pair.second;
				JSONObject jsonInput = new JSONObject();
				JSONObject jsonUpdateStatus = new JSONObject();
				
				/* Request is for object not implemented*/
				if(api == null){
					/*Add to report*/
					report_array.put(data);

					// Because implementationFactory puts report pairs ahead of all handler pairs,
					// any unsupported object sets failure before the first Duplicate call. Later
					// groups still run, but their results are not collected and the transaction is
					// aborted at the end.
					status = "failure";
	
					continue;
				}
				
				/*Call command implementation*/
				JSONArray myData = data.getJSONArray("objects");
	
				//Input
				jsonInput.put("data", myData);
				jsonInput.put("options", JSONHelpers.getJSONOptions(jsonObj));
	
				jsonUpdateStatus = api.Duplicate(context, jsonInput);
				JSONArray myResults = jsonUpdateStatus.getJSONArray("results");
				
				// Runs before the status check below, so the folder step happens for a group even
				// when its own duplicate reported failure.
				attachToFolder(context, folderIdStr, myResults, status, jsonUpdateStatus, report_array);
				
				// Once status is failure, the results and reports of later groups are no longer
				// gathered.
				if(status.equals("success")){
					String implStatus = (String)jsonUpdateStatus.get("status");
					if(implStatus.equals("failure")){
						status = "failure";
						JSONArray implReport = jsonUpdateStatus.getJSONArray("report");

						if(implReport != null){
							for(int j = 0; j < implReport.length(); j++){
								JSONObject implReportObj = implReport.getJSONObject(j);
								if(implReportObj.get("error") != null){
									String error_msg = (String) implReportObj.get("error");

									// An error entry with an empty message gets a localized
									// generic text instead, so the client never sees a blank
									// error.
									if(error_msg.length() == 0){
										error_msg = NLSHelper.getNLSStringS("duplicate.failed.noinfo", context);
										/*Update the error message*/
										implReportObj.put("error", error_msg);
									}
								}
								
								report_array.put(implReportObj);
							}
						}
					}
					
					for(int j = 0; j < myResults.length(); j++){
						// Each entry of the results array is itself an array and is copied as is.
						results_array.put(myResults.getJSONArray(j));
					}
				}
			}
			
			// Commits on success and aborts otherwise; if attachToFolder already committed, no
			// transaction is active and this does nothing.
			closeContextTransaction(context, status);
	
			
			result.put("status", status);
			result.put("results", results_array);
			result.put("report", report_array);
		}
		catch(Exception e){
			_logger.catching(e);
			if(context != null){
				try{
					// Aborts whatever the failed request left open, and a failure while aborting
					// is only logged so that the error response below is still returned.
					closeContextTransaction(context, "failure");
				}
				catch(Exception ee){
					_logger.catching(ee);
				}
			}
			return Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}")).build();
		}
    	
        _logger.exit(result);
        return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	
	@POST
	@Path("/options")
	@Consumes( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	@Produces( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	public Response GetOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
		
		_logger.entry(body);
		JSONObject result = new JSONObject();

		try{
			// Passing false skips connecting and starting a transaction, since only option lookups
			// run here.
			matrix.db.Context context = getContext(request, false);
			
			//Input
			JSONObject jsonObj = new JSONObject(body);

			List<Pair<Object,JSONObject>> list = implementationFactory(context, jsonObj);
			
			JSONArray results_array = new JSONArray();
			JSONArray report_array = new JSONArray();
			
			String status = "success";

			/*
			 * Iterate over list
			 */
			for (Pair<Object,JSONObject> pair : list) {
				ENOLifecycleDuplicateItf api = (ENOLifecycleDuplicateItf) pair.first;
				JSONObject data =  pair.second;

				if(api == null){
					status = "failure";
					report_array.put(data);
				}
				else{
					JSONObject jo = api.GetOptions(context);

					// The handler's options array is attached to the group's data object in place,
					// and that object is returned.
					data.put("options", (JSONArray) jo.get("options"));
					results_array.put(data);
				}
			}
			
			result.put("status", status);
			result.put("results", results_array);
			result.put("report", report_array);
		} catch (Exception e) {
			_logger.catching(e);

			return Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}")).build();
		}
		
		_logger.exit(result);
        return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Builds an ordered list of handler and data pairs: first one pair with a null handler for
	 * each filter report entry, then one pair per result group. For each group, the "api" class is
	 * built with a Context constructor. The "implementation" class is then tried with (Context,
	 * Object, LifecycleAttributes, NLSHelper), then (Context, Object, NLSHelper), then with no
	 * arguments; if the last attempt fails, the exception propagates and the request fails.
	 */
	private List<Pair<Object,JSONObject>> implementationFactory(matrix.db.Context context, JSONObject jsonObj) throws Exception {
		List<Pair<Object,JSONObject>> result = new ArrayList<Pair<Object,JSONObject>>();
		
		JSONObject impl_objects = LifecycleCommandManager.FilterObjectsByImplementation(context, jsonObj, "Duplicate");

		JSONArray report_array = impl_objects.getJSONArray("report");
		for(int i = 0; i < report_array.length(); i++){
			result.add(new Pair<Object, JSONObject>(null, report_array.getJSONObject(i)));
		}
		JSONArray arrayResults = (JSONArray) impl_objects.get("results");
		// One NLSHelper and one LifecycleAttributes instance are shared by every handler built in
		// this call.
		NLSHelper nlsHelper = new NLSHelper();
		LifecycleAttributes attrNames = new LifecycleAttributes ();
		
		/* For each supported implementation by object type: instantiate the class and map it with the object */
		for (int i=0; i<arrayResults.length(); i++) {
			JSONObject data = arrayResults.getJSONObject(i);
			String implementation = data.getString("implementation");
			Object myImplAPI = Class.forName(data.getString("api")).getConstructor(matrix.db.Context.class).newInstance(context);
			
			ENOLifecycleDuplicateItf delegate = null ;
			Class implClass = Class.forName(implementation);
			
			try {
				Constructor constructor = implClass.getConstructor(matrix.db.Context.class, Object.class, LifecycleAttributes.class, NLSHelper.class);
				delegate = (ENOLifecycleDuplicateItf) constructor.newInstance(context, myImplAPI, attrNames, nlsHelper);

			} catch (Exception e) {

				try {
					/* Fall back to the constructor without attribute names */
					Constructor constructor = implClass.getConstructor(matrix.db.Context.class, Object.class, NLSHelper.class);
					delegate = (ENOLifecycleDuplicateItf) constructor.newInstance(context, myImplAPI, nlsHelper);

				} catch (Exception ee) {

					/* Fall back to the default constructor */
					Constructor constructor = implClass.getConstructor();
					delegate = (ENOLifecycleDuplicateItf) constructor.newInstance();

				}

			}

			result.add(new Pair<Object,JSONObject>(delegate, data));
		}

		return result;
	}
	
	/**
	 * Only acts when a non-empty folder id was given, and replaces the group's results with what
	 * FolderServices returns.
	 */
	private void attachToFolder(matrix.db.Context context, String folderIdStr, JSONArray myResults, String status, JSONObject jsonUpdateStatus, JSONArray report_array) throws Exception{

		if(folderIdStr != null && folderIdStr.length() > 0){
			// When folder placement is not enforced and nothing has failed so far, the transaction
			// is committed first, so the copies persist even if the folder step then fails.
			if(!LifecycleServices.getEnforceFolderSetting(context) && status.equals("success") && !"failure".equals(jsonUpdateStatus.get("status"))){
				closeContextTransaction(context, status);
			}
			
			try{
				JSONArray folder_results = FolderServices.addResultsToFolder(context, folderIdStr, myResults);
				jsonUpdateStatus.put("results", folder_results);
			}
			catch(Exception e){
				_logger.catching(e);
				
				String error_msg = NLSHelper.getNLSStringS("lifecycle.error.addinFolderFailed", context);
				// The status set here only decides whether to throw. With enforcement on, the
				// thrown exception reaches the caller's catch, which aborts the transaction; with
				// it off, only the report entry records the problem.
				status = "failure";
				if(!LifecycleServices.getEnforceFolderSetting(context)){
					status = "success";
				}
				
				JSONObject jsonFolderError = new JSONObject();
				jsonFolderError.put("error", error_msg);
				report_array.put(jsonFolderError);
				
				if(status.equals("failure")){
					throw new Exception(error_msg);
				}
			}
		}
	}
	
	/**
	 * With startTransaction true, also connects if needed and starts a transaction, which
	 * closeContextTransaction must end later.
	 */
	private matrix.db.Context getContext(HttpServletRequest request, boolean startTransaction) throws Exception{
		matrix.db.Context context = authenticate(request);
		
		context.setApplication("VPLM");

        // Set the REST interface user's locale in the context
        LifecycleServices.setContextLocaleFromRequest(context, request);
        
        if(startTransaction){
    		if (!context.isConnected()){
    			context.connect();
			}

			context.start(true);
        }
        
        return context;
	}
	
	/**
	*Abort transaction if status is failure, commit it otherwise
	*/
	private void closeContextTransaction(matrix.db.Context context, String status) throws Exception {
		// Close transaction depending on status
		if (context.isTransactionActive()) {
			// The comparison ignores case, so "Failure" also aborts, and any other status text
			// commits.
			if (status.equalsIgnoreCase("failure")) {
				context.abort();
			} else {
				context.commit();
			}
		}
	}
}
