/*
 * Extends the lifecycle extension contract with a third hook, Beforeprocess, which has the same
 * parameters and String return as Preprocess; the inherited methods are redeclared unchanged.
 */
package com.lanvebex.lifecycle.itf;

import matrix.db.Context;

public interface ENOLifecycleExtensionItfv2 extends ENOLifecycleExtensionItf
{

	public String Beforeprocess(Context context, String objectid, boolean isTo, CompletionObject completion);

	@Override
	public String Preprocess(Context context, String objectid, boolean isTo, CompletionObject completion);
	@Override
	public String Postprocess(Context context, String objectId, boolean isTo, CompletionObject completion);
	@Override
	public boolean isValidType(Context context, String objectid);

}
