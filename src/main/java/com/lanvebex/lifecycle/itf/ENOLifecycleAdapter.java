/*
 * Abstract base for lifecycle operation handlers. All seven operations ignore their arguments and
 * answer with the same failure payload, so a subclass answers only the operations it overrides.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleAdapter implements ENOLifecycleItf
{

	@Override
	public JSONObject duplicate( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject delete( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject promote( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject demote( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject revise( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject impact( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	@Override
	public JSONObject newRevisionFrom( Context ctx, JSONObject input )
	{
		return GetDefaultResult();
	}
	
	/**
	 * Builds a new payload on each call. It holds status failure, an empty results array, and a
	 * report with one error object carrying the message no implementation and an empty physicalids
	 * array. Exceptions from put are swallowed, so the returned payload may be only partly filled.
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
