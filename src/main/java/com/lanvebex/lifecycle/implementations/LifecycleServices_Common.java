/*
 * Turns exceptions into the failure JSON used by the lifecycle services, and converts
 * simulate-delete output into the same status, results and report shape. The exception path takes
 * its text from the exception or, for a MatrixException or one caused by it, from the first error
 * message and code. It can swap in localized text when a Context is given, then applies a prefix
 * and suffix. The simulate helpers build a single-object permanent delete request and map the
 * returned result list and per-object messages into entries keyed by physicalid. All methods are
 * static and share only the logger and marker.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.i3dx.core.util.I3DXCloneReviseException;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.ErrorMessage;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleServices_Common
{
	/**
	 * Public marker named for the lifecycle web services, for tagging log lines.
	 */
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private static final XLogger _logger = XLoggerFactory.getXLogger(LifecycleServices_Common.class.getName());

	/**
	 * Same as the five-argument form with an empty impl, no prefix, no suffix and no Context, so
	 * no localized replacement can happen.
	 */
	public static JSONObject createResultFromException(Exception e)
	{
		return createResultFromException(e, "");
	}

	/**
	 * Example: prefix "Delete" with the message "Locked" gives the error "Delete: Locked"; impl is
	 * empty.
	 */
	public static JSONObject createResultFromException(String prefix, Exception e)
	{
		return createResultFromException(e, "", prefix, null);
	}

	public static JSONObject createResultFromException(Exception e, String impl)
	{
		return createResultFromException(e, impl, null, null);
	}

	/**
	 * A null Context here turns off the localized replacements for code 1500028 and the workspace
	 * category.
	 */
	public static JSONObject createResultFromException(Exception e, String impl, String prefix, String suffix)
	{
		return createResultFromException(null, e, impl, prefix, suffix);
	}

	public static JSONObject createResultFromException(Context context, Exception e, String impl, String prefix, String suffix)
	{
		// getMessage may be null, so toString is the fallback; the class-loading cases below then
		// replace the text with fixed wording.
		String error = e.getMessage();
		int matrixErrorCode = 0;
		if (error == null)
			error = e.toString();
		String errorDescription = "";

		if (e instanceof ClassNotFoundException)
			error = "Expected implementation missing.";

		else if (e instanceof InstantiationException)
			error = "Instantiation of implementation failed.";

		else if (e instanceof MatrixException || e.getCause() instanceof MatrixException)
		{
			MatrixException me = null;
			if(e instanceof MatrixException) {
				 me = (MatrixException) e;
			}else {
			 me = (MatrixException) e.getCause();
			}
			// Only the first ErrorMessage is used. With none, the text stays as above and the code
			// stays 0, so neither a description nor a matrixErrorCode key is written.
			Vector vEMList = me.getMessages();
			if (vEMList.size() > 0)
			{
				ErrorMessage ems = (ErrorMessage) vEMList.get(0);
				error = ems.getMessage();
				matrixErrorCode = ems.getErrorCode();
				
				if (matrixErrorCode > 0)
				{
					// The description reads like "Severity: <severity> ErrorCode: <code>" and is
					// set only for positive codes.
					String errorStrSeverity = "Severity: " + ems.getSeverity();
					String errorCodeStr = "ErrorCode: " + matrixErrorCode;
					errorDescription = errorStrSeverity + " " + errorCodeStr;
					
					//Update the error message for No Access to User for Operation in Specific State
					if(context != null){
						// Code 1500028 gets the localized no-access text, but only when a Context
						// was passed.
						if(matrixErrorCode == 1500028){
							error = NLSHelper.getNLSStringS("lifecycle.NoAccessToUserForOperationInSpecificState",context);	
						}
					}
				}
			}
			
			// Reached only when the exception is also a MatrixException or has one as its cause,
			// because this test sits inside that branch.
			if(e instanceof I3DXCloneReviseException ) {
				I3DXCloneReviseException i3dx = (I3DXCloneReviseException)e;
		
				if(i3dx.getCategory().equalsIgnoreCase("ERR006:WSP_CHECK_REL_OWNER_BELONGING") && context != null) {
					error = NLSHelper.getNLSStringS("lifecycle.error.NoInstantiatedObjectInWorkspace",context);	
				}					
			}
		}
		
		// The prefix is added before the suffix step, so with code 1500167 and a non-empty suffix
		// the prefix is dropped along with the message.
		if (prefix != null && !prefix.isEmpty())
		{
			error = prefix + ": " + error;
		}

		if (suffix != null && !suffix.isEmpty())
		{
			//error code 1500167: the suffix replaces the message
			if(matrixErrorCode==1500167) {				
				error = suffix;
			
			}else if (!error.endsWith("."))
				error += ".\r\n" + suffix;
			else
				error += "\r\n" + suffix;
		}

		String ENOVersioningErrorKey = null;
		if (e instanceof ENOVersioningException)
		{
			ENOVersioningException ve = (ENOVersioningException) e;
			ENOVersioningErrorKey = ve.getErrorNumber();
			
		}

		// If a put throws, it is logged and the response keeps only the keys set so far, possibly
		// none.
		JSONObject jResponse = new JSONObject();
		try {
		JSONObject jReport = new JSONObject();
		jReport.put("error", error);
		jReport.put("impl", impl);
		jReport.put("description", errorDescription);
		if (ENOVersioningErrorKey != null && !ENOVersioningErrorKey.isEmpty()){
			jReport.put("ENOVersioningErrorKey", ENOVersioningErrorKey);
		}
		if (matrixErrorCode > 0) {

			jReport.put("matrixErrorCode", matrixErrorCode);

		}
		
		JSONArray jReportArray = new JSONArray();
		jReportArray.put(jReport);
		
			// The status is always "failure" and results are empty; the report holds exactly one
			// entry.
			jResponse.put("status", "failure");
			jResponse.put("results", new JSONArray());
			jResponse.put("report", jReportArray);
	
	} catch (MatrixException e1) {
		_logger.catching(e1);
	}

		return jResponse;
	}
	
	
	/**
	 * busid is filled only when the array has exactly one entry with a physicalid, and is
	 * otherwise empty. The given mode goes into wholeStructure, while mode itself is always
	 * "permanentDelete".
	 */
	public static JSONObject createSimulateInput(String mode, JSONArray jsonArray) throws MatrixException {
		
		JSONObject jsonInput = new JSONObject();
		
		String physicalId = "";
		
		if(jsonArray.length() == 1)
		{
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			if(jsonObject.contains("physicalid")){
				physicalId =  jsonObject.getString("physicalid");				
			}
		}
		
		jsonInput.put("busid",physicalId);
		jsonInput.put("wholeStructure",mode);
		jsonInput.put("mode","permanentDelete");
		
		return jsonInput;
		
	}
	
	/**
	 * Returns an empty object when the output is null or has no status. Any status other than
	 * success or failure is copied with empty results and report.
	 */
	public static JSONObject convertSimulateOutput(JSONObject simulateOutput,String physicalId) throws MatrixException {
		
		String status = null;
		JSONObject jsonOutput = new JSONObject();
		
		if(null != simulateOutput)
		{
		 	if(simulateOutput.contains("status"))
		 	{
		 		status = simulateOutput.getString("status");	
		 	}
		 	
		 	if(null != status)
		 	{
		 		JSONArray jsonReport = new JSONArray();
				JSONArray jsonResult = new JSONArray();
				JSONArray jsonMessagePhysicalIdArray = new JSONArray();
				JSONArray jsonMessageResult = new JSONArray();
				String errorMessage =  "";
				int failureCount = 0;
				
				// On success, the resultlist ids become result objects, and any report entry for
				// an id missing from that list turns the overall status into failure.
				if(status.equals("success")){
					
					jsonResult = new JSONArray();
					
					//add physicalId Id with report
					
					if(simulateOutput.contains("resultlist")){
						jsonMessagePhysicalIdArray = simulateOutput.getJSONArray("resultlist");
						jsonResult = convertResultList(jsonMessagePhysicalIdArray);						
					}
					
					if(simulateOutput.contains("report")){
						jsonMessageResult = simulateOutput.getJSONArray("report");
						if(jsonMessageResult.length() > 0)						
						{
							jsonReport = convertReportArray(jsonMessageResult,jsonMessagePhysicalIdArray,simulateOutput,physicalId);
							if(jsonReport.length() > 0)
								status = "failure";
						}
					}
		 		}
				else if(status.equals("failure")){
					
					// Both arrays passed here are still empty, so convertReportArray takes its
					// other branch and turns a non-blank top-level message into one error for
					// physicalId.
					jsonReport = convertReportArray(jsonMessageResult,jsonMessagePhysicalIdArray,simulateOutput,physicalId);
									
				}
				
		 		jsonOutput.put("status", status);
				jsonOutput.put("results", jsonResult);
				if(failureCount == 1){
					jsonOutput.put("error", errorMessage);
				}
				jsonOutput.put("report", jsonReport);
		 	}		
		}		
		return jsonOutput;		
	}
	
	/**
	 * Keeps the report entries whose physicalid is not in the result list, each as {error,
	 * physicalid}. For example, a resultlist ["A"] with reports {A,"m1"} and {B,"m2"} yields
	 * [{"error":"m2","physicalid":"B"}]. With no report entries, only a non-blank top-level
	 * message becomes one entry for pid.
	 */
	private static JSONArray convertReportArray (JSONArray jsonReportArray,JSONArray jsonMessagePhysicalIdArray,JSONObject jsonObject,String pid) throws MatrixException{
		JSONArray jsonReport = new JSONArray();
		
		int resultListArrayLength = 0;
		if(null != jsonMessagePhysicalIdArray)
		{
			resultListArrayLength = jsonMessagePhysicalIdArray.length();
		}
		
		if(null != jsonReportArray && jsonReportArray.length()  > 0)
		{
		 	
			ArrayList reportArrayList = new ArrayList();
			
		 	String physicalId = "";
			
			
			/* Converting jsonArray to java arraylist */
			int i = 0;
			
			for( i= 0;i < resultListArrayLength; i++)
			{
				reportArrayList.add(jsonMessagePhysicalIdArray.getString(i));
			}
			
			String  errorMessage = "";
			
			int length = jsonReportArray.length();
			for(i = 0;i < length ;i++)
			{
	 			JSONObject jObject = jsonReportArray.getJSONObject(i);
	 			
	 			// Missing fields default to empty strings, so an entry without a physicalid is
	 			// kept unless the result list contains "".
	 			physicalId = "";
	 			
	 			if(jObject.contains("physicalid"))
		 		{
					physicalId =  jObject.getString("physicalid");
					
		 		}
	 			
	 			errorMessage = "";
	 			
	 			if(jObject.contains("message"))
	 			{
	 				errorMessage = jObject.getString("message");
	 				
	 			}
	 			
	 			if(!reportArrayList.contains(physicalId))
				{
	 				JSONObject jsonMessage = new JSONObject();
					jsonMessage.put("error",errorMessage);
					jsonMessage.put("physicalid",physicalId);
						
					jsonReport.put(jsonMessage);
				}
			}
		}
		else
		{			
			if(jsonObject.contains("message"))
 			{
				String errorMessage = jsonObject.getString("message");
				if(null != errorMessage && errorMessage.trim().length() > 0)
				{
					JSONObject jsonMessage = new JSONObject();
	 				jsonMessage.put("error",errorMessage);
	 				jsonMessage.put("physicalid",pid);
	 				jsonReport.put(jsonMessage);					
				}
						
 			}
		}
		
		return jsonReport;
	}
	
	/**
	 * Trims each id and skips blank ones; for example [" A ", ""] gives [{"physicalid":"A"}].
	 */
	private static JSONArray convertResultList(JSONArray jsonArray) throws MatrixException
	{
		JSONArray jsonResult = new JSONArray();
		
		if(null != jsonArray)
		{
			int length = jsonArray.length();
			if(length > 0)
			{
				String physicalId = "";
				int i = 0;
				while(i < length)
				{					
					physicalId = jsonArray.getString(i);
					if(null != physicalId)
					{
						physicalId = physicalId.trim();
						if(physicalId.length() > 0)
						{
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("physicalid",physicalId);
							jsonResult.put(jsonObject);
						}
					}					
					i++;
				}
			}
		}
		return jsonResult;
	}	
}
