/*
 * Promotes the content of a route by wrapping one physical id, with its from and to states, as a
 * change-maturity request. LifecycleCommandManager then picks the implementation classes that
 * handle it, and each one's Promote is called by reflection. Results are checked one
 * implementation at a time. The first failure stops the loop and is thrown as an exception whose
 * message is the JSON report text, with privilege errors replaced by a localized message. A
 * failing filter step is thrown with its report array, and every exception is logged and rethrown
 * to the caller.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.interfaces.RouteChangeMaturityAdapter;
import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityItf;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_ChangeMaturity_Routes extends RouteChangeMaturityAdapter{
	

	@Override
	public void promoteRouteContent(Context context,String pid,String Fromstatus,String toStatus) throws Exception{
		System.out.println("Route Interface implementation");
		try{
			/*create objects list input for route content received */
			JSONArray objects = new JSONArray();
            // A missing object is only logged; the request is still built and sent with this pid.
            if(!BusinessObject.exists(context, pid)){
            	System.out.println("##### Route Promote: invalid PID : " + pid);
            }
            JSONObject object = new JSONObject();
            object.put("physicalid", pid);
            object.put("tostate", toStatus);
            object.put("fromstate", Fromstatus);
            objects.put(object);
            
            
            /*preparing the input */
            JSONObject jsonInput = new JSONObject();
            jsonInput.put("data",objects);
            
            /* implementation handling */
            JSONObject jsonResults = null, jsonReport = null;
            JSONArray resultArray = new JSONArray();
            
            
            // The filter answer carries a status, results holding one binding per implementation,
            // and, on failure, a report array.
            JSONObject objectlist = LifecycleCommandManager.FilterObjectsByImplementation(context, jsonInput, "ChangeMaturity");
            
            JSONArray filteredObjects = (JSONArray)objectlist.get("results");
            String status = (String)objectlist.get("status");
            
            
            /*start implementation processing */
            JSONArray inputData = new JSONArray();
            JSONArray reportArray = new JSONArray();
            if (!status.equals("failure")) { /*no error*/
            	for (int i=0; i<filteredObjects.length(); i++) {
            		JSONObject bindingObj = filteredObjects.getJSONObject(i);                   
					String impl = bindingObj.getString("implementation");
                    // Each binding names an implementation class and may carry the objects it
                    // handles; getData narrows the input to those objects.
                    JSONObject implInput = getData(bindingObj, jsonInput, impl);
                    // For example, an unknown class name makes launchPromote return
                    // {"status":"failure"} with no report, so isSuccess gives false and the thrown
                    // message is "[]".
                    jsonResults = launchPromote(impl, implInput, context);
                    
                    String promoteStatus = this.isSuccess(jsonResults) ? "success" : "failure";
                    
                    if (!promoteStatus.equals("success")) {
                    	jsonReport = jsonResults;
                    	status = promoteStatus;
                    	/* report the error message to the caller */
                    	 String excepMessage = this.getReport(jsonResults,context);
                    	 // Throwing here skips every later binding; implementations that already
                    	 // ran are not undone in this method.
                    	 throw new Exception(excepMessage);
                    }
                }
            }
            else {
                reportArray = (JSONArray)objectlist.get("report");
                // The filter's report array becomes the exception text, so the caller receives it
                // as JSON.
                throw new Exception(reportArray.toString());
            }
			System.out.println("#### Route maturityPromote - done :" +  reportArray.toString());	
			
		}catch(Exception exp){
			exp.printStackTrace();
			System.out.println("Route maturityPromote" + " - failure");
			// Rethrowing the same exception lets the caller see the original type and message
			// after it has been logged.
			throw exp;
			
		}
	}
	  /**
	   * A result fails only when its status is exactly "failure"; a result with no status counts
	   * as success. Any exception while reading, such as a null result or a non-string status,
	   * gives false.
	   */
	  private boolean isSuccess(JSONObject results) throws MatrixException {
	        boolean isSuccess = false;
	        try {
	            if (!results.contains("status")) {
	                return true;
	            }

	            if (!((String)results.get("status")).equals("failure")) {
	                return true;
	            }
	            return false;
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	            System.out.println("Route:: isSuccess - false");
	        }
	        return isSuccess;
	    }
	    
	    /**
	     * Copies every report entry into a new array, localizing privilege errors, and returns its
	     * JSON text; with no report key the text is "[]". On an exception, the entries copied so
	     * far are returned.
	     */
	    private String getReport(JSONObject results, Context context) throws MatrixException {
	        JSONArray jReport = new JSONArray();
	        try {
	            if (results.contains("report")) {
	            	JSONArray jr = (JSONArray)results.getJSONArray("report");
	                for (int i=0; i<jr.length(); i++) {
	                    JSONObject report = jr.getJSONObject(i);
	                
	                    // Any error text containing this phrase is replaced in place with the
	                    // localized "lifecycle.error.privilege" string.
	                    if (report.getString("error").contains("No privilege for operation")) {
	                        String modiMsg = NLSHelper.getNLSStringS("lifecycle.error.privilege", context);
	                        report.put("error", modiMsg);
	                    }
	                    jReport.put(report);
	                }
	            }
	            return jReport.toString();
	        }
	        catch (Exception e) {
	        	 e.printStackTrace();
	        	 
	             System.out.println("Route:: getReport - failed");	            
	            
	        }
	        return jReport.toString();
	    }
	    
	    /**
	     * Builds one implementation's input: the binding's "objects" array goes under "data" and,
	     * when the request has options, the array stored under that implementation's class name
	     * goes under "options". A read failure is logged, and whatever was set so far is returned.
	     */
	    private JSONObject getData(JSONObject implementations, JSONObject inputJsonObject, String impl) throws MatrixException {

	        JSONObject data = new JSONObject();

	        try {
	            if (implementations.contains("objects")) {
	                JSONArray obj = implementations.getJSONArray("objects");
	                if (obj != null) {
	                	data.put("data", obj);
	                }
	            }
	            if(inputJsonObject.contains("options")) {

	                JSONObject jsonOptions = inputJsonObject.getJSONObject("options");

	                if(jsonOptions != null)
	                {
	                	data.put("options", jsonOptions.getJSONArray(impl));
	                }

	            }

	        }catch(Exception e) {
	            e.printStackTrace();
	             System.out.println("Route:: getData - failed");
	        }
	        return data;
	    }
	    /**
	     * Creates the named class through its no-argument constructor and casts it to
	     * ENOLifecycleChangeMaturityItf. A missing class, a failed cast or an exception from
	     * Promote is logged and turned into {"status":"failure"} with no report.
	     */
	    private JSONObject launchPromote(String realImplemetation, JSONObject inputJsonObject, Context context) throws Exception {
	        JSONObject results = new JSONObject();

	        try{
	        	ENOLifecycleChangeMaturityItf promoteObj = (ENOLifecycleChangeMaturityItf)Class.forName(realImplemetation).newInstance();
	            
	        	if (promoteObj != null) {
	                results = promoteObj.Promote(context, inputJsonObject);
	            }
	            return results;
	        }catch(Exception ex) {
	            ex.printStackTrace();
	             System.out.println("Route:: LaunchPromote - failed");
	             results.put("status", "failure");
	            
	        }
	        return results;
	    }
	    
}
