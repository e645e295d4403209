/*
 * Aggregate-object completion that finds nothing: the context is ignored, and GetObjects returns
 * null, not an empty array, for every ID.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAggObjectCompletion;
import com.lanvebex.lifecycle.services.CompletedObj;

import matrix.db.Context;

public class NullAggObjectCompletion implements IAggObjectCompletion {
	public NullAggObjectCompletion(Context context) {
	}
	
	@Override
	public CompletedObj[] GetObjects(String id) throws Exception {
		return null;
	}
}
