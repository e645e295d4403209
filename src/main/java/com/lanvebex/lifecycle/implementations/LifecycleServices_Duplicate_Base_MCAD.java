package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class LifecycleServices_Duplicate_Base_MCAD extends LifecycleServices_Duplicate_Base
{
    private ServerAPI_DEC _decApi;

    /**
     * Constructor
     */
    public LifecycleServices_Duplicate_Base_MCAD(Context context, NLSHelper nlsHelper)
    {
        // Instantiate the base class with a default NLS service
        super(context, new DefaultNLSService(context));
        // The DEC API is bound to the constructor's context; Duplicate uses this API, not the
        // context argument it receives.
        _decApi = new ServerAPI_DEC(context);
    }

    /**
     * Creates the Suffix option for the MCAD Advanced Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreateSuffixOption() throws MatrixException
    {
        return CreateOption("suffix", "duplicate.options.suffix", "text", "");
    }

    /**
     * Builds the input of the DEC operation from the "data" parameter of the Duplicate method
     * @throws MatrixException
     */
    private JSONObject getDECCallInput(JSONObject inputOfDuplicate, boolean isAdvancedDuplicate) throws MatrixException
    {
        // A missing suffix option yields null, which is sent as an empty suffix below.
        String sSuffix = (String)JSONHelpers.getJSONOptionValue(inputOfDuplicate,"suffix", null); 
        // The option value must be a Boolean; the false default applies when the option is absent.
        boolean globalWholeStructure = (Boolean)JSONHelpers.getJSONOptionValue(inputOfDuplicate,"wholeStructure", false);
    
        JSONArray jaData = inputOfDuplicate.getJSONArray("data");
        JSONArray jaInputs = new JSONArray();

        for (int index=0; index<jaData.length(); index++)
        {
            JSONObject joData = jaData.getJSONObject(index);

            // The suffix is only applied to objects without a "title" field.
            boolean applySuffix = true;
            // Objects that already carry a title keep it and get no "suffix" field.
            if ( joData.contains("title"))
                applySuffix = false;

            if(applySuffix) {
                if(null == sSuffix){
                    joData.put("suffix", "");
                }
                else
                {
                    joData.put("suffix", sSuffix);
                }
            }

            // Only the simple duplicate sets wholeStructure here; an advanced duplicate passes
            // each object's own value through unchanged.
            if (isAdvancedDuplicate == false)
            {
                String sType = joData.getString("type");
                // force wholeStructure to 'checked' for CATAnalysis
                if (sType.equals("CATAnalysis"))
                {
                    // Sent as the string "true", not a boolean, as for other types.
                    joData.put("wholeStructure", Boolean.toString(true));
                }
                // apply global wholeStructure to all other types
                else
                {
                    joData.put("wholeStructure", Boolean.toString(globalWholeStructure));
                }
            }
            // joData is modified in place, so the caller's "data" entries also receive the suffix
            // and wholeStructure fields.
            jaInputs.put(joData);
        }

        JSONObject decCallInput = new JSONObject();
        decCallInput.put("data", jaInputs);
        return decCallInput;
    }

    /**
     * Simply calls the appropriate DEC service in order to execute the requested duplicate operation
     */
    @Override
    public JSONObject Duplicate(Context context, JSONObject inputOfDuplicate) throws Exception
    {
        // The advanced flag is the "usingAdvancedDuplicate" field of the "advanced" option, false
        // when absent; it selects both the input shape and the DEC operation.
        boolean isAdvancedDuplicate = (Boolean)JSONHelpers.getJSONOption(inputOfDuplicate,"advanced", "usingAdvancedDuplicate", false);

        JSONObject inputDec = getDECCallInput(inputOfDuplicate, isAdvancedDuplicate);

        String sDECDuplicateOperation = "duplicate";
        if (isAdvancedDuplicate)
            sDECDuplicateOperation = "advancedDuplicate";

        JSONObject response = _decApi.callDECObjectOperation(sDECDuplicateOperation, inputDec);
        return response;
    }
}
