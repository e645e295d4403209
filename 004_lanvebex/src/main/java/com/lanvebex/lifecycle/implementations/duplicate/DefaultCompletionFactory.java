/*
 * Chooses the completion handler for a duplicate run, passing the stored Context to either the NLV
 * or the standard variant.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletionFactory;

import matrix.db.Context;

public class DefaultCompletionFactory implements ICompletionFactory {

	private Context context;
	
	public DefaultCompletionFactory(Context context) {
		this.context = context;
	}
	
	@Override
	public ICompletion create(boolean nlvEnabled) {
		// Any value of NLV_CALL_POSTPROCESS, even an empty one, overrides nlvEnabled.
		if(System.getenv("NLV_CALL_POSTPROCESS") != null) {
			return new NullCompletion();
		}
		return nlvEnabled?new NLVCompletion(this.context):new Completion(this.context);
	}

}
