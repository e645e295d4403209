package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Duplicate Services implementation for VPMReference::default objects
 */
public class LifecycleServices_Duplicate_VPMReference_default extends LifecycleServices_Duplicate_Base_IRPC {

	/**
	 * Basic constructor
	 * @param context
	 * @param decApi
	 * @param attr
	 * @param nls		Instance of NLS helper for options localization
	 */
	public LifecycleServices_Duplicate_VPMReference_default(Context context, Object decApi, LifecycleAttributes attr, NLSHelper nls) {
		super(context, decApi, attr, nls);
		
	}

	public JSONObject GetOptions(Context context) throws MatrixException {
		JSONObject res = new JSONObject();
		
		JSONArray options = new JSONArray();
		
		options.put(CreatePrefixOption());
		options.put(CreateWholeStructureOption());
		
		res.put("options", options);
		
		return res;
	}
}
