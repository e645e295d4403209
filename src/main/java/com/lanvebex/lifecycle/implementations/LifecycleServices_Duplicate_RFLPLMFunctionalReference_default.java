/*
 * Gives functional references their duplicate options and passes every duplication and strategy
 * call unchanged to the inherited IRPC base. The data-driven GetOptions returns prefix, advanced
 * and clear-configuration entries in that order, whatever the request data holds. Both Duplicate
 * overloads and setStrategies add no steps of their own, so a change to duplication behaviour
 * belongs in the base class.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_RFLPLMFunctionalReference_default extends LifecycleServices_Duplicate_Base_IRPC implements IDuplicate {

	public LifecycleServices_Duplicate_RFLPLMFunctionalReference_default(Context context, NLSHelper nlsHelper) {
		super(context, nlsHelper);
	}

	public LifecycleServices_Duplicate_RFLPLMFunctionalReference_default(final SvcContainer aServices) {
		super(aServices);
	}

	/**
	 * Returns null rather than an empty options object; callers must use the overload that takes
	 * request data.
	 */
	public JSONObject GetOptions(Context context) throws MatrixException {
		return null;
	}

	@Override
	public JSONObject GetOptions(final Context context, final String data) throws Exception {
		JSONObject returnValue = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		jsonArray.put(CreatePrefixOption());

		// Adding the advance tab
		jsonArray.put(CreateAdvancedOption());
		jsonArray.put(CreateClearConfigOption());

		returnValue.put("options", jsonArray);

		return returnValue;
	}

	@Override
	public IOperationResult Duplicate(final Context context, final JSONObject data, final String duplicationParameters) throws Exception {
		return super.Duplicate(context, data, duplicationParameters);
	}

	@Override
    public void setStrategies(final SvcContainer services) {
        super.setStrategies(services);
    }

	@Override
	public IOperationResult Duplicate(Context context, DuplicationInput data, String duplicationParameters) throws Exception {
		return super.Duplicate(context, data, duplicationParameters);
	}

}
