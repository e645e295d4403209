/*
 * Handles two POST endpoints under /Delete: one deletes objects, and one reports the delete
 * options each handler offers. Both send the request body to
 * LifecycleCommandManager.FilterObjectsByImplementation, which groups the objects under an
 * implementation name. Each group is then handled either by the built-in default path or by
 * loading the named class by reflection as an ENOLifecycleDeleteItf. The delete endpoint merges
 * every group's results and failure reports into one response, whose status becomes failure if any
 * group, or the filter itself, reports failure. Each request authenticates and builds its own
 * context, and no state is kept between calls.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.implementations.LifecycleServices_Delete_Base;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteItf;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;

@Path("/Delete")
public class DeleteWebServices extends RestService {

	@POST
	@Path("/structure")
	@Consumes( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	@Produces( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	public Response delete(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {

    	JSONObject json_result = new JSONObject();
    	matrix.db.Context context = null;
        
    	try{
	        // Authentication comes first, so if it throws, the catch below returns an error
	        // response and no delete runs.
	        context = authenticate(request);

			context.setApplication("VPLM");

			// Set the REST interface user's locale in the context
			LifecycleServices.setContextLocaleFromRequest(context, request);

			if (!context.isConnected())
			{
				context.connect();
			}
			
			// Starts as success and can only move to failure; nothing sets it back.
			String status = "success";
			
			JSONArray results_array = new JSONArray();
			JSONArray report_array = new JSONArray();
			
    		JSONObject jsonInput = new JSONObject(body);
    		
    		if(jsonInput!=null){
    				
    			//Get options
    			JSONArray options_array = new JSONArray();
    			// Options are optional, and when absent an empty array is passed, so every handler
    			// receives an options array either way.
    			if(jsonInput.contains("options"))
    				options_array = jsonInput.getJSONArray("options");
    			
    			//Filter objects by implementation
    			JSONObject json_return = LifecycleCommandManager.FilterObjectsByImplementation(context, jsonInput, "Delete");
    			
				if(json_return != null){

					if(json_return.contains("results") ){
						JSONArray impl_results = (JSONArray)json_return.get("results");
						if(impl_results != null){
							for(int i = 0; i < impl_results.length(); i++){
								JSONObject impl = impl_results.getJSONObject(i);

								if(impl != null && impl.contains("implementation")){
									
									String implName = impl.getString("implementation");
									
									JSONObject createInput = new JSONObject();
									
									// If a group has no objects array, createInput stays empty and
									// the handler receives neither data nor options.
									if(impl.contains("objects")){
										JSONArray jsonArray = impl.getJSONArray("objects");
										if(jsonArray != null){
											createInput.put("data", jsonArray);
											createInput.put("options", options_array);
										}
									}

									JSONObject implResult = new JSONObject();
									
									// The name "default" selects the built-in delete. Any other
									// value must name a class with a public no-argument
									// constructor that implements ENOLifecycleDeleteItf, or
									// loading, instantiation or the cast throws and the whole
									// request fails with a server error.
									if(implName.equals("default")){
										implResult = defaultDelete(context, createInput);
									}
									else{
										//Call implementation
										ENOLifecycleDeleteItf deleteItf = (ENOLifecycleDeleteItf) Class.forName(implName).newInstance();
										
										if(deleteItf != null){
											implResult = deleteItf.Delete(context, createInput);
										}
									}

									// Example: with a default group and a custom group, where the
									// custom call returns status failure and report
									// [{"error":"x"}], the response has status failure, report
									// [{"error":"x"}], and the results of both groups concatenated
									// in group order.
									if(implResult != null){
										if(implResult.contains("status") ){
											String implStatus = (String)implResult.get("status");
											// Only failure reports are copied, so a report
											// attached to a successful result is dropped.
											if(implStatus.equals("failure")){
												status = "failure";
												if(implResult.contains("report")){
													JSONArray implReport = implResult.getJSONArray("report");
				
													if(implReport != null){
														for(int j = 0; j < implReport.length(); j++){
															JSONObject implReportObj = implReport.getJSONObject(j);
				
															if(implReportObj != null){
																report_array.put(implReportObj);
															}
														}
													}
												}
											}
										}
										
										if(implResult.contains("results") ){
											JSONArray implResults = implResult.getJSONArray("results");
											
											if(implResults != null){
												for(int j = 0; j < implResults.length(); j++){
													JSONObject implResultsObj = implResults.getJSONObject(j);

													if(implResultsObj != null){
														results_array.put(implResultsObj);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					
					// The filter's own status is checked after all groups have run, so its reports
					// are appended after those of the handlers.
					if(json_return.contains("status") ){
						String implStatus = (String)json_return.get("status");
						if(implStatus.equals("failure")){
							status = "failure";
							if(json_return.contains("report")){
								JSONArray implReport = json_return.getJSONArray("report");
	
								if(implReport != null){
									for(int j = 0; j < implReport.length(); j++){
										JSONObject implReportObj = implReport.getJSONObject(j);

										if(implReportObj != null){
											report_array.put(implReportObj);
										}
									}
								}
							}
						}
					}
				}
    		}
    		
    		json_result.put("status", status);
    		json_result.put("results", results_array);
    		json_result.put("report", report_array);
    		
    	}
    	catch(Exception e){
    		// Any exception in the try block, such as a handler class that cannot be loaded, ends
    		// the request with HTTP 500 and a JSON body holding the exception message; any results
    		// gathered so far are discarded.
    		return Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\"" + e.getMessage() + "\"}")).build();
    	}

    	return Response.ok(json_result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	
	
	/**
	 * Returns each group from the filter with an "options" array added from its handler; the
	 * default handler adds an empty array.
	 */
	@POST
	@Path("/options")
	@Consumes( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	@Produces( {MediaType.APPLICATION_JSON, "application/ds-json"} )
	public Response GetOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, String body) {
    	
    	JSONObject result = new JSONObject();
		matrix.db.Context context = null;
		
		try{
			context = authenticate(request);
	        
	        context.setApplication("VPLM");
	
	        // Set the REST interface user's locale in the context
	        LifecycleServices.setContextLocaleFromRequest(context, request);
	        
	        //Input
			JSONObject jsonObj = new JSONObject(body);
			
			JSONArray results_array = new JSONArray();
			
			if(jsonObj != null){
				
				//Filter objects by implementation
				JSONObject impl_objects = LifecycleCommandManager.FilterObjectsByImplementation(context, jsonObj, "Delete");
				
				if(impl_objects != null && impl_objects.contains("results")){
					JSONArray impl_results = (JSONArray) impl_objects.get("results");
					if(impl_results != null){
						for(int i = 0; i < impl_results.length(); i++){

							JSONObject current_options = new JSONObject();
							JSONObject impl = impl_results.getJSONObject(i);
							
							// Groups without an implementation name are left out of the results
							// entirely.
							if(impl != null && impl.contains("implementation")){
								String implName = impl.getString("implementation");
								
								if(implName.equals("default")){
									current_options = getDefaultOptions();
								}
								else{
									//Call implementation
									ENOLifecycleDeleteItf deleteItf = (ENOLifecycleDeleteItf) Class.forName(implName).newInstance();
									
									if(deleteItf != null){
										current_options =  deleteItf.GetOptions(context);
									}
								}

								// A group whose handler returns no "options" key still appears,
								// just without options; the group object from the filter is
								// modified in place and returned.
								if(current_options.contains("options")){
									impl.put("options", (JSONArray)current_options.get("options"));
								}
								
								results_array.put(impl);
							}
						}
					}
				}
			}

			result.put("results", results_array);
		}  
		catch (Exception e) {
			// Errors are only printed here, and the response is still HTTP 200, with the body "{}"
			// if the failure came before the results were set.
			e.printStackTrace();
		}
		
        return Response.ok(result.toString(), MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	
	/**
	 * Wraps the base delete so that an exception becomes an ordinary failure result with one
	 * report entry {"error": message}, which the caller merges like any handler failure instead of
	 * aborting the request.
	 */
	private JSONObject defaultDelete(matrix.db.Context context, JSONObject jsonInput){
		
		JSONObject jo = new JSONObject();

		try{
			jo = LifecycleServices_Delete_Base.DomainObjectDelete(context, jsonInput);
		}
		catch(Exception e){
			try{
				jo = new JSONObject();
				jo.put("status", "failure");
				JSONObject reportObj = new JSONObject();
				reportObj.put("error", e.getMessage());
				JSONArray report = new JSONArray();
				report.put(reportObj);
				jo.put("report", report);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return jo;
	}
	
	/**
	 * The default handler offers no options, so its options array is empty.
	 */
	private JSONObject getDefaultOptions(){
		JSONObject result = new JSONObject();
		
		try{
			result.put("options", new JSONArray());
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
