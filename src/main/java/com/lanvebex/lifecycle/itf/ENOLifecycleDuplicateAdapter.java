/*
 * Abstract base for duplicate handlers that, unlike the other adapters, throws instead of
 * returning a payload: GetOptions throws MatrixException and Duplicate throws Exception, both with
 * the message no implementation.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class ENOLifecycleDuplicateAdapter implements ENOLifecycleDuplicateItf {
	
	private static final String NO_IMPLEMENTATION = "no implementation";

	@Override
	public JSONObject GetOptions(Context context) throws MatrixException {
		throw new MatrixException( NO_IMPLEMENTATION );
	}

	@Override
	public JSONObject Duplicate(Context ctx, JSONObject input) throws Exception {
		throw new Exception( NO_IMPLEMENTATION );
	}

}
