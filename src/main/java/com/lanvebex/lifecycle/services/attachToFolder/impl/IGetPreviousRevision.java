package com.lanvebex.lifecycle.services.attachToFolder.impl;

import com.matrixone.json.JSONObject;

/**
 * Util.pushUnitTestImpls can substitute another implementation for one call.
 */
public interface IGetPreviousRevision {
	/**
	 * @param obj a result item holding a "physicalid"
	 * @return the id of the previous revision of the item, or null when it has none
	 */
	public String get(JSONObject obj) throws Exception;
}
