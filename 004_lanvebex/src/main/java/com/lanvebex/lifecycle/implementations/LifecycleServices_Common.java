/*
 * Turns an exception into a JSON failure result, and reshapes the JSON output of a delete
 * simulation into the same status/results/report layout. Every createResultFromException overload
 * ends in the Context-taking version, which picks the message, optional Matrix error code and
 * description, then wraps them in a one-entry report. convertSimulateOutput relies on
 * convertResultList for the successful ids and on convertReportArray to keep only report entries
 * whose id is not among them.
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

public class LifecycleServices_Common {

	private static final String COMPONENT = "ENOLifecycleWebServices";
	public final static Marker lOGGERMARKER = MarkerFactory.getMarker(COMPONENT);
	/**
	 * Used only to log a failure while the result JSON is being filled in.
	 */
	private static final XLogger _logger = XLoggerFactory.getXLogger("com.lanvebex.lifecycle.implementations.LifecycleServices_Common");

	/**
	 * Passes an empty suffix, so the "impl" field of the report entry is an empty string.
	 */
	public static JSONObject createResultFromException(Exception ex) {
		return createResultFromException(ex, "");
	}

	/**
	 * The string comes first here and is passed as errorMessagePrefix, not as the suffix, which
	 * stays empty.
	 */
	public static JSONObject createResultFromException(String extra, Exception ex) {
		return createResultFromException(ex, "", extra, null);
	}

	public static JSONObject createResultFromException(Exception ex,String suffix) {
		return createResultFromException(ex, suffix, null, null);
	}

	/**
	 * @param errorMessagePrefix  prepended to error message
	 */
	public static JSONObject createResultFromException(Exception ex,String suffix, String errorMessagePrefix, String headErrorMessage) {
		return createResultFromException(null, ex, suffix, errorMessagePrefix, headErrorMessage);
	}

	/**
	 * @param errorMessagePrefix  prepended to error message
	 */
	public static JSONObject createResultFromException(Context context, Exception ex,String suffix, String errorMessagePrefix, String headErrorMessage) {
		// A null message falls back to toString(), so error is non-null for the later endsWith
		// check.
		String error=ex.getMessage();
		int errorCode = 0;
		if (error==null) {
			error = ex.toString();
		}
		String description = "";

		if (ex instanceof ClassNotFoundException) {
			error = "Expected implementation missing.";
		}
		else if (ex instanceof InstantiationException) {
			error = "Instantiation of implementation failed.";
		}
		else if (ex instanceof MatrixException || ex.getCause() instanceof MatrixException) {
			MatrixException me = null;
			if (ex instanceof MatrixException) {
				me = (MatrixException) ex;
			} else {
				me = (MatrixException) ex.getCause();
			}
			Vector v = me.getMessages();
			if (v.size()>0) {
				ErrorMessage msg = (ErrorMessage) v.get(0);
				error = msg.getMessage();
				errorCode = msg.getErrorCode();
				// description and matrixErrorCode are only filled in for a positive code;
				// otherwise description stays empty.
				if (errorCode > 0) {
					description = "Severity: " + msg.getSeverity() + " ErrorCode: "+errorCode;

					// Code 1500028 is swapped for localized text only when a Context was given, so
					// the context-less overloads keep the raw Matrix message.
					if (context!=null && (errorCode == 1500028)) {
						error = NLSHelper.getNLSStringS("lifecycle.NoAccessToUserForOperationInSpecificState", context);
					}
				}
			}
			// This test sits inside the Matrix branch, so it takes effect only when ex or its
			// cause is a MatrixException and a Context was given.
			if(ex instanceof I3DXCloneReviseException){
				if(((I3DXCloneReviseException)ex).getCategory().equalsIgnoreCase("ERR006:WSP_CHECK_REL_OWNER_BELONGING")){
					if (context!=null) {
						error = NLSHelper.getNLSStringS("lifecycle.error.NoInstantiatedObjectInWorkspace", context);
					}
				}
			}
		}

		// For example, prefix "Promote" and error "Denied" give "Promote: Denied".
		if (errorMessagePrefix != null && !errorMessagePrefix.isEmpty()) {
			error = errorMessagePrefix +": "+error;
		}
		// With head "Check state", "Denied" becomes "Denied.\r\nCheck state", while "Denied." only
		// gets "\r\nCheck state"; code 1500167 replaces the whole message with the head text.
		if (headErrorMessage != null && !headErrorMessage.isEmpty()) {
			if(errorCode == 1500167){
				error = headErrorMessage;
			}
			else if (!error.endsWith(".")) {
				error = error.concat(".\r\n").concat(headErrorMessage);
			} else {
				error = error.concat("\r\n").concat(headErrorMessage);
			}
		}
		String errorNum = null;
		if (ex instanceof ENOVersioningException){
			errorNum = ((ENOVersioningException) ex).getErrorNumber();
		}
		// The result always has status "failure", an empty results array and a report holding the
		// single error object.
		JSONObject result = new JSONObject();
		try {
			JSONObject errorObj = new JSONObject();
			errorObj.put("error", error);
			errorObj.put("impl", suffix);
			errorObj.put("description", description);
			if(errorNum!=null && !errorNum.isEmpty()){
				errorObj.put("ENOVersioningErrorKey", errorNum);

			}
			if (errorCode>0) {
				errorObj.put("matrixErrorCode", errorCode);
			}

			JSONArray report = new JSONArray();
			report.put(errorObj);

			result.put("status", "failure");
			JSONArray resultList = new JSONArray();
			result.put("results", resultList);
			result.put("report", report);
		} catch (MatrixException e) {
			_logger.catching(e);
		}

		return result;
	}

	
	/**
	 * busid is set only when pids has exactly one entry with a physicalid; otherwise it is an
	 * empty string.
	 */
	public static  JSONObject createSimulateInput (String elements, JSONArray pids) throws MatrixException{
		JSONObject data=new JSONObject();


		String root="";

		if(pids.length()==1){//For single Object
			JSONObject pid = pids.getJSONObject(0); //will be JSONObject{"physicalid",<data>}
			if(pid.contains("physicalid")){
				root  = pid.getString("physicalid");
			}
		}
		data.put("busid",root);
		data.put("wholeStructure",elements);
		data.put("mode", "permanentDelete");
		return data;
	}
	
	
	/**
	 * A null input or one without status gives an empty object. A success whose converted report
	 * is non-empty is turned into "failure". On "failure" the report array passed on is still
	 * empty, so convertReportArray falls back to the top-level message tied to rootID.
	 */
	public static JSONObject convertSimulateOutput(JSONObject simulateOutput,String rootID) throws MatrixException{
		JSONObject finalOutput=new JSONObject();

		if(null!=simulateOutput){
			if(simulateOutput.contains("status")){
				String status = simulateOutput.getString("status");
				if(null!=status){
					JSONArray report=new JSONArray();
					JSONArray results=new JSONArray();
					JSONArray reportOutput=new JSONArray();
					JSONArray resultListValue=new JSONArray();
					String errorMessage="";
					boolean setErrorMsg=false;
					if(status.equals("success")){
						if(simulateOutput.contains("resultlist")){
							resultListValue = simulateOutput.getJSONArray("resultlist");
							results = convertResultList(resultListValue);
						}
						boolean hasMessage=false;
						if(simulateOutput.contains("report")){
							reportOutput=simulateOutput.getJSONArray("report");
							if(reportOutput.length()>0){
								report=convertReportArray(reportOutput,resultListValue,simulateOutput,rootID);
								if(report.length()>0){
									status="failure";
								}
							}
						}

					}else if(status.equals("failure")){
						report=convertReportArray(reportOutput,resultListValue,simulateOutput,rootID);
					}

					finalOutput.put("status", status);
					finalOutput.put("results",results);
					if(setErrorMsg){
						finalOutput.put("error", errorMessage);
					}

					finalOutput.put("report", report);
				}
			}
		}



		return finalOutput;
	}	


	/**
	 * Ids listed in resultArray count as succeeded and are dropped. For example, results ["A"]
	 * with report entries for A and B give one error entry, for B. With no report entries, a
	 * non-blank top-level message becomes a single entry for rootID.
	 */
	private static JSONArray convertReportArray(JSONArray reportArray,JSONArray resultArray,JSONObject simulateOutput,String rootID) throws MatrixException{
		JSONArray report = new JSONArray();

		int resultSize = 0;
		if(null!=resultArray){
			resultSize= resultArray.length();
		}

		if(null!=reportArray && reportArray.length()>0){

			ArrayList<String> resultList=new ArrayList<String>();

			String error="";

			for (int i=0;i<resultSize;i++){
				String id= resultArray.getString(i);
				resultList.add(id);
			}



			int length=reportArray.length();
			for(int i=0;i<length;i++){
				JSONObject val=reportArray.getJSONObject(i);
				String id = "";
				if (val.contains("physicalid")){
					id=val.getString("physicalid");
				}
				String message = "";
				if(val.contains("message")){
					message=val.getString("message");
				}

				// Entries without a physicalid get id "", which only matches if the result list
				// holds an empty string.
				if(resultList.contains(id)){
					//success object

				}else{
					//add in failure list
					JSONObject reportElement= new JSONObject();
					reportElement.put("error",message);
					reportElement.put("physicalid",id);
					report.put(reportElement);
				}
			}

		}
		else{
			if(simulateOutput.contains("message")){
				String message=simulateOutput.getString("message");
				if(null!=message && message.trim().length()>0){
					JSONObject reportElement= new JSONObject();
					reportElement.put("error",message);
					reportElement.put("physicalid",rootID);
					report.put(reportElement);
				}
			}

		}

		return report;
	}


	/**
	 * Each entry is trimmed, and blank entries are skipped, so the output can be shorter than the
	 * input.
	 */
	private static JSONArray convertResultList(JSONArray valueArray) throws MatrixException{
		JSONArray resultList = new JSONArray();
		if(null!=valueArray){
			int length=valueArray.length();
			if(length>0){
				String val="";
				for(int i=0;i<length;i++){
					val=valueArray.getString(i);
					if(null!=val){
						String finalValue = val.trim();
						if(finalValue.length()>0){
							JSONObject result= new JSONObject();
							result.put("physicalid",finalValue);
							resultList.put(result);
						}

					}
				}
			}
		}
		return resultList;
	}

}
