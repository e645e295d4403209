/*
 * Abstract base for lifecycle extensions. The preprocess, before-process and post-process hooks
 * report success without doing anything, and isValidType accepts every type name.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class ENOLifecycleExtensionAdapter implements ENOLifecycleExtensionItfv2
{
	@Override
	public String Preprocess( Context context, String commandName, boolean isSingleObjectCommand, CompletionObject oidsObject)
	{
		// Returns the JSON text of a single result field set to success. If put throws, the stack
		// trace is printed and null is returned instead, so callers can receive null.
		// Beforeprocess and Postprocess follow the same pattern.
		JSONObject doc = new JSONObject();
		try {
			doc.put("result", "success");
		} catch (MatrixException e) {
			e.printStackTrace();
			return null;
		}
		return doc.toString();
	}
	
	@Override
	public String Beforeprocess( Context context, String commandName, boolean isSingleObjectCommand, CompletionObject oidsObject)
	{
		JSONObject doc = new JSONObject();
		try {
			doc.put("result", "success");
		} catch (MatrixException e) {
			e.printStackTrace();
			return null;
		}
		return doc.toString();
	}

	@Override
	public String Postprocess( Context context, String commandName, boolean isSingleObjectCommand, CompletionObject oidsObject)
	{
		JSONObject doc = new JSONObject();
		try {
			doc.put("result", "success");
		} catch (MatrixException e) {
			e.printStackTrace();
			return null;
		}
		return doc.toString();
	}
		
	@Override
	public boolean isValidType( Context context, String typeName )
	{
		return true;
	}
}
