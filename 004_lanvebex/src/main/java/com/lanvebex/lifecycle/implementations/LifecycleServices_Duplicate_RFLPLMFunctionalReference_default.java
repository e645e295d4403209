/*
 * Supplies the duplicate options for functional references as a fixed list of prefix, advanced and
 * clear-configurations options. The list does not depend on the selection. Duplication itself is
 * passed through to the IRPC base class.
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

    public LifecycleServices_Duplicate_RFLPLMFunctionalReference_default(Context context, NLSHelper nls) {
        super(context, nls);
    }

    public LifecycleServices_Duplicate_RFLPLMFunctionalReference_default(SvcContainer container) {
        super(container);
    }


    public JSONObject GetOptions(Context context) throws MatrixException {
        return null;
    }

    @Override
    public JSONObject GetOptions(Context context, String ids) throws Exception {
        // The same three options come back for any ids value, in this order: a text prefix, an
        // advanced accordion, then a clearConfigurations checkbox checked by default.
        JSONObject result = new JSONObject();
        JSONArray options = new JSONArray();
        //prefix option
        options.put(this.CreatePrefixOption());

        options.put(this.CreateAdvancedOption());
        options.put(this.CreateClearConfigOption());
        result.put("options",options);
        return result;
    }

    @Override
    public IOperationResult Duplicate(Context context, JSONObject ids, String pid) throws Exception {
        // Hands the raw JSON straight to the base class without parsing it here.
        return super.Duplicate(context,ids,pid);
    }

    public IOperationResult Duplicate(Context context, DuplicationInput request, String pid) throws Exception {
        // Passes null for the raw JSON argument, so only the already parsed request reaches the
        // base duplication.
        return super.Duplicate(context,request,null,pid);
    }

    @Override
    public void setStrategies(SvcContainer container) {
        super.setStrategies(container);
    }
}
