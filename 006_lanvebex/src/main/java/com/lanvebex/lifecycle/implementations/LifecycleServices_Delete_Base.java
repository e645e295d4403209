package com.lanvebex.lifecycle.implementations;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class LifecycleServices_Delete_Base {

	/**
	 * Delete based on simple DomainObject call 
	 * 
	 * @param iContext
	 * @param iInput
	 * @return
	 * @throws Exception
	 */
	public static JSONObject DomainObjectDelete(Context iContext, JSONObject iInput) throws Exception {
		// BUILD JSON OBJECT
		JSONObject jsonObjectOutput = new JSONObject();
		// LIST OF JSON OBJECT
		String status = "success";
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		JSONArray errPIDList = new JSONArray();
		
		String errMessage = "Delete failed";
		
		if(iInput.contains("data")){
			JSONArray data = iInput.getJSONArray("data");
			// CHECK THAT DATA IS NOT NULL
			if (data != null) {
				for (int index = 0; index < data.length(); ++index) {
					JSONObject jsonObjectData = data.getJSONObject(index);
					
					// CHECK THAT PHYSICALID IS NOT NULL
					if(jsonObjectData.contains("physicalid")){
						
						String currentPID = jsonObjectData.getString("physicalid");
						
						if (currentPID != null) {
							// CREATE DOMAIN OBJECT
							DomainObject domainObject = new DomainObject(currentPID);
							
							if (domainObject != null) {
								try {
									// DELETE THE OBJECT
									domainObject.deleteObject(iContext);
									
									JSONObject jsonObjectResult = new JSONObject();
									jsonObjectResult.put("physicalid",currentPID);
									
									results.put(jsonObjectResult);
									
								} catch (Exception exp) {
									// PROBLEM PUT STATUS TO FAILED
									status = "failure";
									// STORE THE ERROR MESSAGE
									errMessage=exp.getMessage();

									// INCREMENT NUMBER OF ERROR
									errPIDList.put(currentPID);
								}
							}
						}
					}
				}
				
				// CHECK IF THERE IS NOT ANY ERROR
				if (errPIDList.length()>0) {
					// CREATE JSON OBJECT FOR FAILED
					JSONObject jsonObjectFailed = new JSONObject();
					jsonObjectFailed.put("error", errMessage);
					jsonObjectFailed.put("physicalids",errPIDList);
					
					// PUT IN REPORT
					report.put(jsonObjectFailed);
				}
			}
		}
		// FILL THE JSON OBJECT
		jsonObjectOutput.put("status", status);
		jsonObjectOutput.put("results", results);
		jsonObjectOutput.put("report", report);
		return jsonObjectOutput;
	}


}
