/*
 * Abstract base for maturity-change handlers. GetOptions and Complete answer with an empty JSON
 * object, while Promote, Demote and Promote_Xtended return a failure payload until a subclass
 * overrides them.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleChangeMaturityAdapter implements ENOLifecycleChangeMaturityItf
{
	@Override
	public JSONObject GetOptions( Context context)
	{
		return new JSONObject();
	}
	
	@Override
	public JSONObject Complete( Context ctx, JSONObject input )
	{
		return new JSONObject();
	}
	
	@Override
	public JSONObject Promote( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject Demote( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject Promote_Xtended( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	

	/**
	 * Creates a fresh payload per call with status failure, empty results and one report error
	 * reading no implementation with no physical ids. Exceptions from put are ignored, leaving
	 * whatever was built so far.
	 */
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
