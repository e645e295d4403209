/*
 * Runs lifecycle and object operations on implementation classes that are loaded by name through
 * reflection. The static entry point loads a lifecycle implementation and maps the operation names
 * promote, demote, delete and revise onto interface calls. The instance path has callDEC find a
 * public method with the operation's name that takes (Context, JsonObject). It converts the
 * JSONObject payload to a Jakarta JsonObject and back around the call, using the context given to
 * the constructor. Both paths log entry, an info line with input and result, and exit.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.itf.ENOLifecycleItf;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ServerAPI_DEC {

	/**
	 * Fully qualified class name that the static lifecycle call loads and instantiates.
	 */
	static final public String impl = "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl";
	
	 //Logger instantiation
    final static public Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
    private static final XLogger _logger = XLoggerFactory.getXLogger(ServerAPI_DEC.class.getName());
	
	/**
	 * Set once by the constructor and used only by callDEC. The static method takes its own
	 * context.
	 */
	Context _context;
	public ServerAPI_DEC (Context context) {
		this._context = context;
	}
	
	static public JSONObject callDECLifecycleOperationItf(String operation, JSONObject object, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException {
		_logger.entry(object, operation);
		JSONObject result = null;
		
		// The class is loaded from the static field, and a new instance is made on every call.
		// newInstance needs a public no-argument constructor.
		Class<?> clazz = Class.forName(impl);
		// The local impl shadows the static field from here on. The cast throws ClassCastException
		// if the loaded class does not implement ENOLifecycleItf.
		ENOLifecycleItf impl = (ENOLifecycleItf) clazz.newInstance();
		
		
		
		// Matching is exact and case-sensitive. Any other name throws NoSuchMethodException
		// carrying that name, and a null operation throws NullPointerException from the string
		// switch.
		switch (operation) {
		case "promote" :
			result= impl.promote(context, object);
			break;
			
		case "demote" :
			result= impl.demote(context, object);
			break;
			
		case "delete" :
			result= impl.delete(context, object);
			break;
			
		case "revise" :
			result= impl.revise(context, object);
			break;
			
		default:
			throw new NoSuchMethodException(operation);	
		}
		
		// The guard skips building the log call when info logging is off.
		if (_logger.isInfoEnabled())
            _logger.info(lOGGERMARKER, "DEC call {}({}) => {}", operation, object, result);
		
		
		_logger.exit(result);
		return result;
	}
	
	/*********************
	 * private common reflection helper
	 * 
	 * @param classname
	 * @param operation
	 * @param jsonObject
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws MatrixException 
	 */
	private JSONObject callDEC(String classname, String operation, JSONObject jsonObject) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException, MatrixException {
		_logger.entry(jsonObject, operation);
        JsonObject result = null;
        // The payload is copied between the two JSON libraries by serializing it to text and
        // parsing it again. The reader is closed once the single object is read.
        JsonReader jr = Json.createReader(new StringReader(jsonObject.toString()));
        JsonObject payload = jr.readObject();
        jr.close();
      
        Object decOperation = null;
        Object decOperationInstance = null;
        String decOperationName = operation;
       
        decOperation = Class.forName(classname);
        decOperationInstance = ((Class<?>) decOperation).newInstance();
        // getMethod finds only public methods whose parameters are exactly (Context, JsonObject).
        // An exception thrown by the target arrives wrapped in InvocationTargetException.
        Method m = ((Class<?>) decOperation).getMethod(decOperationName, Context.class, JsonObject.class);
        result =  (JsonObject) m.invoke(decOperationInstance, _context, payload);
        
        if (_logger.isInfoEnabled())
            _logger.info(lOGGERMARKER, "DEC call {}({}) => {}", operation, jsonObject, result);
       
        _logger.exit(result);
        // The target must return a non-null JsonObject, because its string form is parsed back
        // into a JSONObject.
        return new JSONObject(result.toString());
	}
	
	/*********************
	 * Execute DEC ObjectOperation
	 * 
	 * @param operation
	 * @param object
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws MatrixException 
	 */
	public JSONObject callDECObjectOperation(String operation, JSONObject object) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException, MatrixException {
		// Sends the named operation to the fixed object-operation class.
		return callDEC("com.matrixone.MCADIntegration.server.api.impl.ENODECObjectOperation", operation, object);
	}
	
	/*********************
	 * Execute DEC LifeCycleOperation
	 * 
	 * @param operation
	 * @param object
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws NoSuchMethodException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws MatrixException 
	 */
	public JSONObject callDECLifecycleOperation(String operation, JSONObject object) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException, MatrixException {
		// Sends the named operation to the fixed lifecycle-operation class.
		return callDEC("com.matrixone.MCADIntegration.server.api.impl.ENODECLifeCycleOperation", operation, object);
	}
	
}
