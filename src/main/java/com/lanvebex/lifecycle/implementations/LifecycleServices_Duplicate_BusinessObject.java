/*
 * Handles duplication of plain business objects. GetOptions gives the Duplicate dialog a single
 * prefix text option, built through the base class's CreateOption with its localized label.
 * Duplicate does no work and returns null for any input.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_BusinessObject extends LifecycleServices_Duplicate_Base {

    /**
     * The passed NLSHelper is not used; the base class receives a DefaultNLSService built on the
     * same context.
     */
    public LifecycleServices_Duplicate_BusinessObject(Context context, NLSHelper nlsHelper) {
        super(context, new DefaultNLSService(context));
    }

    @Override
    public JSONObject Duplicate(Context context, JSONObject inputOfDuplicate) throws Exception {
        JSONObject response = null;

        return response;
    }

    /**
     * Construction of the options (parameters for the duplicate dialog box)
     */
    @Override
	public JSONObject GetOptions(Context context) throws MatrixException {
		JSONObject optionsResult = new JSONObject();
		JSONArray duplicateOptions = new JSONArray();

		duplicateOptions.put(CreatePrefixOption());

		optionsResult.put("options", duplicateOptions);
		return optionsResult;
	}

   

}
