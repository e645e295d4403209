/*
 * Routes lifecycle and object operations to implementation classes loaded by name at runtime, so
 * those classes are bound only when a call runs. The static path instantiates the class named by
 * impl as ENOLifecycleItf and dispatches on a fixed command string. The instance methods instead
 * look up a public method by name that takes Context and JSONObject, and invoke it reflectively
 * with the Context given at construction. Each call creates a fresh implementation instance and
 * logs its input and result.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.itf.ENOLifecycleItf;
import com.matrixone.json.JSONObject;

import java.lang.reflect.InvocationTargetException;

import matrix.db.Context;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ServerAPI_DEC {
	public static final String impl = "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl";
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private static final XLogger _logger = XLoggerFactory.getXLogger(ServerAPI_DEC.class);

	// Context
	Context _context;

	public ServerAPI_DEC(Context context) {
		this._context = context;
	}
	
	/**
	 * The implementation is instantiated before the switch, so an unknown iCmd such as "archive"
	 * still builds an instance and then fails with a NoSuchMethodException that carries the
	 * command text.
	 */
	public static JSONObject callDECLifecycleOperationItf(String iCmd, JSONObject iJsonInputData, Context iContext) throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException {
		_logger.entry(iJsonInputData, iCmd);
		JSONObject xRet = null;
		final String dec_impl = ServerAPI_DEC.impl;
		ENOLifecycleItf phService = (ENOLifecycleItf)(Class.forName(dec_impl)).newInstance();

		switch (iCmd) {
		case "promote":
			xRet = phService.promote(iContext, iJsonInputData);
			break;
		case "demote":
			xRet = phService.demote(iContext, iJsonInputData);
			break;

		case "delete":
			xRet = phService.delete(iContext, iJsonInputData);
			break;

		case "revise":
			xRet = phService.revise(iContext, iJsonInputData);
			break;
		default:
			NoSuchMethodException unknownCommand = new NoSuchMethodException( iCmd );
			throw unknownCommand;
		}
		_logger.info(lOGGERMARKER,"DEC call {}({}) => {}", iCmd, iJsonInputData, xRet );
		_logger.exit(xRet);
		return xRet;
	}	
	/**
	 * Resolves iMethodName only with the exact parameter types Context and JSONObject, so a method
	 * with any other signature gives NoSuchMethodException. Exceptions thrown inside the invoked
	 * method arrive wrapped in InvocationTargetException.
	 */
	private JSONObject callDEC(String iClassName, String iMethodName, JSONObject iJsonInputData) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		_logger.entry(iJsonInputData, iMethodName);
		Class<?> loaded_class = Class.forName(iClassName);
		Object instance = loaded_class.newInstance();
		java.lang.reflect.Method method = loaded_class.getMethod(iMethodName, matrix.db.Context.class, com.matrixone.json.JSONObject.class);
		// The result is cast to JSONObject, so the target method must return one or null, or a
		// ClassCastException follows.
		JSONObject xRet = (JSONObject) method.invoke(instance, this._context, iJsonInputData);
		_logger.info(lOGGERMARKER,"DEC call {}({}) => {}", iMethodName, iJsonInputData, xRet );
		_logger.exit(xRet);
		return xRet;
	}

	public JSONObject callDECObjectOperation(String iMethodName, JSONObject iJsonInputData) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		return callDEC( "com.matrixone.MCADIntegration.server.api.impl.ENODECObjectOperation",iMethodName, iJsonInputData);
	}
	
	public JSONObject callDECLifecycleOperation(String iMethodName, JSONObject iJsonInputData) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		return callDEC( "com.matrixone.MCADIntegration.server.api.impl.ENODECLifeCycleOperation",iMethodName, iJsonInputData);
	}


}
