/*
 * Turns a caught exception into a failure-shaped JSON reply: "status" is "failure", "results" is
 * an empty array, and "report" holds one entry with the error text, an implementation reference
 * and an empty description.
 */
package com.lanvebex.lifecycle.implementations;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleServices_Common {

	public final static Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private final static XLogger _logger = XLoggerFactory.getXLogger("com.lanvebex.lifecycle.implementations.LifecycleServices_Common");


	/**
	 * formalize the jsonObject and create new jsonObject
	 * @param iException
	 * @return
	 */
	public static JSONObject createResultFromException(Exception iException) {
		// Passes an empty string as the implementation reference.
		return createResultFromException(iException,"");
	}
	/**
	 * formalize the jsonObject and create new jsonObject
	 * @param iException
	 * @return
	 */
	public static JSONObject createResultFromException(Exception iException,String iImplRef) {
		// Falls back to the exception's toString text; a missing class or a failed instantiation
		// gets a fixed message instead.
		String errorMsg = iException.toString();
		String errorDesc = "";

		if (iException instanceof ClassNotFoundException) {
			errorMsg = "Expected implementation missing.";
		} else if (iException instanceof InstantiationException) {
			errorMsg = "Instantiation of implementation failed.";
		} 

		JSONObject returnObject = new JSONObject();
		try {

			JSONObject reportJson = new JSONObject();
			reportJson.put("error", errorMsg);
			reportJson.put("impl", iImplRef);
			reportJson.put("description", errorDesc);

			JSONArray report = new JSONArray();
			report.put(reportJson);

			// The results array is always empty here, so callers see the outcome only through
			// status and report.
			returnObject.put("status","failure");
			returnObject.put("results",new JSONArray());
			returnObject.put("report",report);
		} catch (MatrixException exp) {
			// A failed put is only logged, so the object returned may be partly filled or empty.
			_logger.catching(exp);
		}
		return returnObject;
	}
}
