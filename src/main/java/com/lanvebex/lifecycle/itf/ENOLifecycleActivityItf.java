package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;

import matrix.db.Context;

public interface ENOLifecycleActivityItf
{

	/**
	 * Parses activity information for the given objects.
	 * 
	 * @param ctx The context object for this session
	 * @param activityObjects The objects for which the parser looks up activity information.
	 *  They must be returned intact.
	 * 
	 * @return The list of Activity Objects passed in.
	 */
	public ArrayList<ActivityObject> parseActivityForObjects( Context ctx, ArrayList<ActivityObject> activityObjects );
}
