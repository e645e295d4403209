/*
 * Supplies Duplicate dialog options for embedded components: a suffix text field and a
 * wholeStructure checkbox that starts checked. The inherited MCAD Duplicate then passes the chosen
 * values to the DEC duplicate operation.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_CATIAEmbeddedComponent_default extends LifecycleServices_Duplicate_Base_MCAD
{
    public LifecycleServices_Duplicate_CATIAEmbeddedComponent_default(Context context, NLSHelper nlsHelper)
    {
        super(context, nlsHelper);
    }

    @Override
	public JSONObject GetOptions(Context context) throws MatrixException 
	{
        JSONObject result = new JSONObject();
        JSONArray options = new JSONArray();

        options.put(CreateSuffixOption());
        // Its value is copied onto every non-CATAnalysis item when the MCAD base builds a
        // non-advanced duplicate call.
        options.put(CreateWholeStructureOption());

        result.put("options", options);
        return result;
    }
}
