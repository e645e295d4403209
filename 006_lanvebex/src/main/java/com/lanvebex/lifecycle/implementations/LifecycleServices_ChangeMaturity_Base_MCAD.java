package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityAdapter;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * Base implementation for an lifecycle webService.
 * And this class is an implementation of the corresponding interface
 */
public class LifecycleServices_ChangeMaturity_Base_MCAD extends ENOLifecycleChangeMaturityAdapter {

	/**
	 * Default constructor
	 */
	public LifecycleServices_ChangeMaturity_Base_MCAD() {
		super();
	}
	
	/**
	 * Promote one or multiple objects.
	 * 
	 * @param iContext the user context
	 * @param iInput the objects list
	 * @return JSONObject the formatted result information
	 */
	@Override
	public JSONObject Promote(Context iContext,JSONObject iInput) {
		// RESULT
		JSONObject result = new JSONObject();
		try {
			// CALL DEC 
			result = ServerAPI_DEC.callDECLifecycleOperationItf("promote",iInput,iContext);

			// ADD THE IMPLEMENTATION KEY ( specific to every implementation ex. DOC , PLM, etc... )
			if (result!=null) {
				if (result.contains("results")) {
					for (int ii=0; ii<result.getJSONArray("results").length(); ii++) {
						result.getJSONArray("results").getJSONObject(ii).
																put("impl","com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
				if (result.contains("report")) {
					for (int ii=0; ii<result.getJSONArray("report").length(); ii++) {
						result.getJSONArray("report").getJSONObject(ii).
					    														 put("impl","com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}

			}
		} catch (Exception exp) {
			// RAISE EXCEPTION
			exp.printStackTrace();
			result = LifecycleServices_Common.createResultFromException(exp);
		}

		return result;
	}
	/**
	 * Demote one or multiple objects.
	 * 
	 * @param iContext the user context
	 * @param iInput the objects list
	 * @return JSONObject the formatted result information
	 */
	@Override
	public JSONObject Demote (Context iContext,JSONObject iInput) {
		// RESULT
		JSONObject result = new JSONObject();
		try {
			// CALL DEC
			result = ServerAPI_DEC.callDECLifecycleOperationItf("demote",iInput,iContext);
		} catch (Exception exp) {
			// RAISE EXCEPTION
			exp.printStackTrace();
			result = LifecycleServices_Common.createResultFromException(exp);
		}
		
		// RESULT
		return result;
	}
}
