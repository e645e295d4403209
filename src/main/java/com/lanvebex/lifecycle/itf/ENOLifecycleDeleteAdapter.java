/*
 * Abstract base for delete handlers. GetOptions and Complete return empty JSON, Delete returns a
 * no-implementation failure payload, and doPreprocessing gives subclasses a shared route into
 * extension preprocessing.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;

public abstract class ENOLifecycleDeleteAdapter implements ENOLifecycleDeleteItf
{
	@Override
	public JSONObject GetOptions( Context context)
	{
		return new JSONObject();
	}
	

	@Override
	public JSONObject Complete( Context ctx, JSONObject input )
	{
		return  new JSONObject();
	}
	
	@Override
	public JSONObject Delete( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	/**
	 * Returns an empty JSON object without calling any service when compObject is null or
	 * processName is null or blank. Otherwise it builds the initial completion table from the ids
	 * and per-object parameters, installs it on compObject in place of any earlier table, and
	 * marks the origin as Web. Only then does it call preprocessing with that same object, so the
	 * call sees the new table and origin. Exceptions from the service calls propagate to the
	 * caller.
	 */
	protected JSONObject doPreprocessing( Context ctx, ArrayList<String> oids, Map<String, JSONObject> parameterMapDeleteObjects, CompletionObject compObject, String processName, boolean useCompletionTable ) throws Exception  {
    	JSONObject dataList = new JSONObject();
    	if (compObject == null || processName == null || processName.trim().isEmpty()) {
    		return dataList;
    	}
    	
    	LifecycleExtensionServices res = LifecycleExtensionServices.getInstance();
		Hashtable<String, CompletionData> compTable = res.packInitialCompletionTable(oids, parameterMapDeleteObjects, true, compObject);
    	compObject.setCompletionTable( compTable );
    	compObject.setOrigin( "Web" );
    	dataList = res.callPreprocessing(ctx, processName, useCompletionTable, compObject);
				
		return dataList;
    }
	
	private JSONObject GetDefaultResult() 
	{
		
		JSONObject 		payload = new JSONObject();

		try 
		{
			payload.put( "status", "failure" );
			
			payload.put( "results", new JSONArray() );
			
			JSONArray 		physicalids = new JSONArray();
			
			String 			errorMsg = "no implementation";
			JSONObject 		errorObject = new JSONObject();
			
			errorObject.put( "error" , errorMsg );
			errorObject.put( "physicalids" , physicalids );
			
			JSONArray 		errors = new JSONArray();
			
			errors.put( errorObject );
			payload.put( "report", errors );
			
		} catch (Exception qex) {
		}

		return payload;		
	}	

}
