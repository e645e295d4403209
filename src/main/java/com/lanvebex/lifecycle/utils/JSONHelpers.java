/*
 * Static helpers for reading values from the platform JSONObject. Absent keys and the literal
 * string "null" count as missing, and callers get a supplied default instead. Option lookups scan
 * an "options" array of objects, each carrying a "key".
 */
package com.lanvebex.lifecycle.utils;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.util.MatrixException;

public class JSONHelpers {
	
	// @formatter:off
	
	public static boolean isJSONStringNull(JSONObject o, String key) throws MatrixException{

		// If the property was not found
		if (o.isNull(key)) return true;
		// A value stored as the text "null" is also treated as missing, so the default applies to
		// it as well.
		if (o.getString(key).equals("null")) return true;		
		return false;
	}	
	
	
	public static JSONArray getJSONOptions(JSONObject o) throws MatrixException{
		
		// Empty array if there are no options
		JSONArray json = new JSONArray();
		
		if (o.contains("options")) {
			json = o.getJSONArray("options");
		}
		return json;
	}
	
	public static Object getJSONOptionValue( JSONObject o, String name, Object defaultValue ) throws MatrixException {
		
		return getJSONOption(o, name, "value", defaultValue);
	}
	
	public static Object getJSONOption( JSONObject o, String name, String value, Object defaultValue ) throws MatrixException {
		
		Object out = defaultValue;
		
		// Requires an "options" array. The first entry whose "key" equals name wins, and its field
		// named by value is read through getJSONObject, so a missing or null value gives the
		// default.
		JSONArray opts = o.getJSONArray("options");
		for (int idx = 0; idx < opts.length(); ++idx) {
			JSONObject opt = opts.getJSONObject(idx);
						
			if (opt.getString("key").equals(name)) {
				out = getJSONObject(opt, value, defaultValue);
				break;
			}
		}	
		
		return out;
	}
	
	public static Object getJSONObject( JSONObject o, String name, Object defaultValue) throws MatrixException{

		Object out = defaultValue;			
		if (o.contains(name) && !isJSONStringNull(o, name))
			out = o.get( name );
		return out;
	}
	
	// @formatter:on
}
