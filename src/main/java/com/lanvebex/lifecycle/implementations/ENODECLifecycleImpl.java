/*
 * Forwards lifecycle and object actions on a business object to the MCAD integration's DEC API and
 * hands back its JSON reply. Every method follows the same path: it gets an operation interface
 * from the factory, copies the input into the integration's own JSON type, calls the matching
 * operation and copies the reply back. Promote and demote use the lifecycle operation interface,
 * while revise, duplicate and delete use the object operation interface. A MatrixException is
 * printed and turned into a null result.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleAdapter;
import com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory;
import com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECLifeCycleOperation;
import com.matrixone.MCADIntegration.server.api.interfaces.ENOIDECObjectOperation;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Has no fields, and each method asks the factory for its operation interface on every call, so
 * the methods can be called in any order.
 */
public class ENODECLifecycleImpl extends ENOLifecycleAdapter {

	/**
	 * Promotes the object to the next state
	 */
	public JSONObject promote(Context context, JSONObject jsonInput) {
		// Stays null, and is returned as null, when the API call throws a MatrixException.
		JSONObject jsonOutput = null;
		ENOIDECLifeCycleOperation iDECLifeCycleOperationAPI = ENODECAPIFactory
				.instance().getENODECLifeCycleOperation();
		com.matrixone.MCADIntegration.util.json.JSONObject output = null;
		try {
			// The two JSONObject classes are distinct types, so the input is passed across by
			// writing it to text and parsing that text into the integration's class.
			output = iDECLifeCycleOperationAPI.promote(context,
					new com.matrixone.MCADIntegration.util.json.JSONObject(
							jsonInput.toString()));
			// The reply is converted back the same way, by its text form.
			jsonOutput = new JSONObject(output.toString());
		} catch (MatrixException e) {
			// The exception is printed and not rethrown, so callers must check for a null result
			// to detect failure.
			e.printStackTrace();
		}
		return jsonOutput;
	}

	/**
	 * Demotes the object to the previous state
	 */
	public JSONObject demote(Context context, JSONObject jsonInput) {
		JSONObject jsonOutput = null;
		ENOIDECLifeCycleOperation iDECLifeCycleOperationAPI = ENODECAPIFactory
				.instance().getENODECLifeCycleOperation();
		com.matrixone.MCADIntegration.util.json.JSONObject output = null;
		try {
			output = iDECLifeCycleOperationAPI.demote(context,
					new com.matrixone.MCADIntegration.util.json.JSONObject(
							jsonInput.toString()));
			jsonOutput = new JSONObject(output.toString());
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return jsonOutput;
	}

	/**
	 * Performs a revise on the object
	 */
	public JSONObject revise(Context context, JSONObject jsonInput) {
		JSONObject jsonOutput = null;
		ENOIDECObjectOperation iDECOperationsAPI = ENODECAPIFactory
				.instance().getENODECObjectOperation();
		com.matrixone.MCADIntegration.util.json.JSONObject output = null;
		try {
			// Revise, duplicate and delete go through the object operation interface, not the
			// lifecycle one.
			output = iDECOperationsAPI.revise(context,
					new com.matrixone.MCADIntegration.util.json.JSONObject(
							jsonInput.toString()));
			jsonOutput = new JSONObject(output.toString());
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return jsonOutput;
	}

	/**
	 * Performs a duplicate operation on the object
	 */
	public JSONObject duplicate(Context context, JSONObject jsonInput) {
		JSONObject jsonOutput = null;
		ENOIDECObjectOperation iDECOperationsAPI = ENODECAPIFactory
				.instance().getENODECObjectOperation();
		com.matrixone.MCADIntegration.util.json.JSONObject output = null;
		try {
			output = iDECOperationsAPI.duplicate(context,
					new com.matrixone.MCADIntegration.util.json.JSONObject(
							jsonInput.toString()));
			jsonOutput = new JSONObject(output.toString());
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		return jsonOutput;
	}

	/**
	 * Performs a delete operation on the object
	 */
	public JSONObject delete(Context context, JSONObject jsonInput) {
		JSONObject jsonOutput = null;
		ENOIDECObjectOperation iDECOperationsAPI = ENODECAPIFactory
				.instance().getENODECObjectOperation();
		com.matrixone.MCADIntegration.util.json.JSONObject output = null;
		try {
			output = iDECOperationsAPI.delete(context,
					new com.matrixone.MCADIntegration.util.json.JSONObject(
							jsonInput.toString()));
			jsonOutput = new JSONObject(output.toString());
		} catch (MatrixException e) {
			e.printStackTrace();
		}
		// Null here means the delete call failed with a MatrixException.
		return jsonOutput;
	}

}
