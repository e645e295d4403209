/*
 * Runs lifecycle and object operations by loading implementation classes by name and calling them
 * through reflection. The static entry point builds a fresh ENOLifecycleItf instance and uses a
 * switch to map the operation string to one of its four methods. The instance path converts the
 * request into a javax.json object and calls a named method on a named class with the Context
 * given to the constructor. It then parses the reply back into the request's JSON type.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.itf.ENOLifecycleItf;
import com.matrixone.json.JSONObject;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ServerAPI_DEC {

	/**
	 * Loaded with Class.forName on every static call; the class must implement ENOLifecycleItf or
	 * the cast below throws ClassCastException.
	 */
	public static final String impl = "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl";
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

	private static final XLogger _logger = XLoggerFactory.getXLogger("com.lanvebex.lifecycle.services.ServerAPI_DEC");

	/**
	 * Set only by the constructor and passed as the first argument to every reflective call in
	 * callDEC.
	 */
	Context _context;

	public ServerAPI_DEC(Context pContext) {
		_context = pContext;
	}

	public static JSONObject callDECLifecycleOperationItf(String operation, JSONObject request, Context pContext)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException {
		_logger.entry(request, operation);

		JSONObject response = null;

		// A new instance is made through the no-argument constructor for each call; nothing is
		// cached between calls.
		ENOLifecycleItf ecLifecycleItf = (ENOLifecycleItf) Class.forName(impl).newInstance();
		switch (operation) {
		case "promote":
			response = ecLifecycleItf.promote(pContext, request);
			break;
		case "demote":
			response = ecLifecycleItf.demote(pContext, request);
			break;
		case "delete":
			response =ecLifecycleItf.delete(pContext, request);
			break;
		case "revise":
			response = ecLifecycleItf.revise(pContext, request);
			break;
		// An unknown name such as "approve" fails with NoSuchMethodException carrying that name,
		// the same type the reflective path throws.
		default:
			throw new NoSuchMethodException(operation);
		}
		_logger.info(lOGGERMARKER, "DEC call {}({}) => {}", operation, request, response);
		_logger.exit(response);
		return response;

	}

	/**
	 * Bridges the two JSON libraries: the request is serialized to text, parsed into javax.json,
	 * and passed with _context to className.methodName. The result goes back to text and is parsed
	 * again. The target needs a public method taking exactly (Context, javax.json.JsonObject), and
	 * any exception it throws arrives wrapped in InvocationTargetException.
	 */
	private JSONObject callDEC(String className, String methodName, JSONObject request) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, MatrixException {

		_logger.entry(request, methodName);

		// create json object from request
		JsonReader jsonReader = Json.createReader(new StringReader(request.toString()));
		// readObject requires the request text to be a JSON object.
		JsonObject payload = jsonReader.readObject();
		jsonReader.close();

		JsonObject result = null;

		// get object
		Object obj = null;
		Class<?> clazz = Class.forName(className);
		obj = clazz.newInstance();
		Method method = clazz.getMethod(methodName, Context.class, javax.json.JsonObject.class);
		// The target must return a javax.json JsonObject; a null return makes the conversion on
		// the return line throw NullPointerException.
		result = (JsonObject) method.invoke(obj, _context, payload);

		_logger.info(lOGGERMARKER, "DEC call {}({}) => {}", methodName, request, result);
		_logger.exit(result);

		return new JSONObject (result.toString());
	}

	public JSONObject callDECObjectOperation(String operation, JSONObject request) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, MatrixException {

		// The operation string is used directly as the method name on this fixed class.
		return callDEC("com.matrixone.MCADIntegration.server.api.impl.ENODECObjectOperation", operation, request);
	}

	public JSONObject callDECLifecycleOperation(String operation, JSONObject request) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, MatrixException {

		// Same as the object variant but aimed at the lifecycle operation class.
		return callDEC("com.matrixone.MCADIntegration.server.api.impl.ENODECLifeCycleOperation", operation, request);
	}
}
