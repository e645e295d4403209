/*
 * Supplies the duplicate options for MCAD models as a new object whose options array holds only
 * the suffix entry. The context argument is not read, and nothing is cached between calls.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_MCADModel_default extends LifecycleServices_Duplicate_Base_MCAD {

	public LifecycleServices_Duplicate_MCADModel_default(Context context, NLSHelper nlsHelper) {
		super(context, nlsHelper);
	}

	public JSONObject GetOptions(Context context) throws MatrixException {
		JSONObject returnValue = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		jsonArray.put(CreateSuffixOption());

		returnValue.put("options", jsonArray);

		return returnValue;
	}

}
