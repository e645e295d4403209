/*
 * Delegates deletion of personal workspaces to an implementation class loaded by name and tags
 * each "results" and "report" entry with that class name under "impl". "results" is kept whatever
 * status comes back. Any exception while loading, deleting or tagging sends the request to
 * DomainObjectDelete, and an error there becomes a result built from the exception.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.interfaces.LifecycleServicesItf;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class LifecycleServices_Delete_PersonalWorkspace_default extends ENOLifecycleDeleteAdapter
{
	public JSONObject Delete(Context context, JSONObject jsoninput) {
		JSONObject jsonres = new JSONObject();
		LifecycleServicesItf impl = null;
		String implName = "";
		
		try {			
			implName = "com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Personal_Workspace";
			// A missing class, a failing no-argument constructor or a failed cast all reach the
			// catch and use the fallback delete.
			impl = (LifecycleServicesItf) Class.forName(implName).newInstance();
			
			if(impl != null){
				jsonres = impl.delete(context, jsoninput);	
				// Amend json
				if(jsonres != null) {
					if(jsonres.contains("results")) {
						for(int i = 0 ; i< jsonres.getJSONArray("results").length(); i ++) {
							jsonres.getJSONArray("results").getJSONObject(i).put("impl", implName);	
						}
					}
					if(jsonres.contains("report")) {
						for(int i = 0 ; i< jsonres.getJSONArray("report").length(); i ++) {
							jsonres.getJSONArray("report").getJSONObject(i).put("impl", implName);	
						}
					}
					
				}
				
			}
			
		} catch (Exception e) {
			try {
				// The fallback receives the same unmodified input as the loaded implementation.
				jsonres = LifecycleServices_Delete_Base.DomainObjectDelete(context, jsoninput);
			} catch (Exception e2) {
				jsonres = LifecycleServices_Common.createResultFromException(e2);
			}
		}
		return jsonres;
	}
	
	
}
