package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Duplicate Services implementation for MCADAssembly::default objects
 */
public class LifecycleServices_Duplicate_MCADAssembly_default extends LifecycleServices_Duplicate_Base_MCAD {

	/**
	 * Basic constructor
	 * @param context
	 * @param decApi
	 * @param nls		Instance of NLS helper for options localization
	 */
	public LifecycleServices_Duplicate_MCADAssembly_default(Context context, Object decApi, NLSHelper nls) {
		super(context, decApi, nls);
	}

	public JSONObject GetOptions(Context context) throws MatrixException {
		JSONObject res = new JSONObject();
		
		JSONArray options = new JSONArray();
		
		options.put(CreateSuffixOption());
		options.put(CreateWholeStructureOption());
		options.put(CreateAdvancedOption());
		
		res.put("options", options);
		
		return res;
	}
}
