/*
 * Reads the physical id of the previous revision of the object whose physicalid the JSON carries,
 * through one MQL print command with dump output.
 */
package com.lanvebex.lifecycle.services.attachToFolder.impl;

import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class DefaultGetPreviousRevision implements IGetPreviousRevision {
	private Context context;

	public DefaultGetPreviousRevision(Context context) {
		this.context = context;
	}

	@Override
	public String get(JSONObject obj) throws Exception {
		String previous = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", obj.getString("physicalid"),
				"previous.physicalid");
		// An empty answer means there is no previous revision and becomes null.
		if (previous == null || previous.isEmpty())
			return null;
		return previous;
	}
}
