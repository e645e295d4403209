package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.interfaces.LifecycleServicesItf;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class LifecycleServices_Delete_Document_default extends  ENOLifecycleDeleteAdapter {

	/**
	 * Default constructor
	 */
	public LifecycleServices_Delete_Document_default() {
		super();
	}

	@Override
	public JSONObject Delete(Context iContext,JSONObject iInput) {
		// RESULT OBJECT
		JSONObject result = new JSONObject();

		try {

			// RETRIEVE IMPLEMENTATION
			String strImpl = "com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Document";
			LifecycleServicesItf lifeCycleServices ;

			// FOR DMT , WILL NOT HERIT FROM LIFECYCLE IMPLEMENTATION
			Class<?> genericClass = Class.forName(strImpl);
			lifeCycleServices = (LifecycleServicesItf) genericClass.newInstance();

			// CHECK THAT IT IS NOT NULL 
			if (lifeCycleServices!=null) {
				// LAUNCH THE DELETE
				result=lifeCycleServices.delete(iContext,iInput);

				// ADD THE IMPLEMENTATION KEY ( specific to every implementation ex. DOC , PLM, etc... )
				if (result!=null) {
					if (result.contains("results")) {
						for (int ii=0; ii<result.getJSONArray("results").length(); ii++) {
							result.getJSONArray("results").getJSONObject(ii).put("impl",strImpl);
						}
					}
					if (result.contains("report")) {
						for (int ii=0; ii<result.getJSONArray("report").length(); ii++) {
							result.getJSONArray("report").getJSONObject(ii).put("impl",strImpl);
						}
					}

				}

			}

		}catch(Exception exp) {
			try {
				// CALL DELETE OBJECT BY DOMAIN OBJECT
				result = LifecycleServices_Delete_Base.DomainObjectDelete(iContext,iInput);
			} catch (Exception exp2) {
			}
		}

		return result;
	}

}
