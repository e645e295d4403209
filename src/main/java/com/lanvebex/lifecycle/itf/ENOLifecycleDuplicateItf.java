/*
 * Contract for duplicate handlers: option retrieval, which may throw MatrixException, and the
 * duplicate operation, which may throw any exception.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface ENOLifecycleDuplicateItf {
	public JSONObject		GetOptions( Context context) throws MatrixException;

	public JSONObject		Duplicate( Context ctx, JSONObject input ) throws Exception;
}
