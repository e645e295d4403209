/*
 * Default activity parser base whose parseActivityForObjects hands the given list back unchanged
 * and never consults the context.
 */
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;

import matrix.db.Context;

public abstract class ENOLifecycleActivityAdapter implements ENOLifecycleActivityItf
{
	@Override
	public ArrayList<ActivityObject> parseActivityForObjects( Context context, ArrayList<ActivityObject> objectTable )
	{
		return objectTable;
	}
}
