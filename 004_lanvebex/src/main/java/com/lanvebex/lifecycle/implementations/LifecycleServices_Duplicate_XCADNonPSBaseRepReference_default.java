/*
 * Builds duplicate options for XCADNonPSBaseRepReference objects. GetOptions always returns the
 * prefix option. It keeps only the selected entries whose type is empty or
 * XCADNonPSBaseRepReference and reads each one's CAD object type attribute. It adds the advanced
 * and related-objects options only when at least one checked entry is an analysis file and none is
 * anything else.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.getOptionsWithType;
import com.lanvebex.rest.service.lifecycle.payload.pidAndTypeArray;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

public class LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default extends LifecycleServices_Duplicate_Base_IRPC implements IDuplicate {

    public LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default(Context context, NLSHelper nls) {
        super(context, nls);
    }

    public LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default(SvcContainer container) {
        super(container);
    }

    @Override
    public JSONObject GetOptions(Context context, String ids) throws Exception {

        JSONObject result = new JSONObject();
        JSONArray options = new JSONArray();
        //prefix option
        options.put(this.CreatePrefixOption());
        // The options array is attached before more options are added; later puts still show up
        // because the result holds that same array object.
        result.put("options",options);

        // Entries typed as anything else are dropped; entries with no type are kept so their type
        // can be looked up in the database below.
        List<pidAndTypeArray> idAndTypeList = Arrays
                .stream(JSONPathParser.parse(ids, getOptionsWithType.class).objs)
                .filter((pidAndTypeArray obj) -> StringUtil.isNullOrEmpty(obj.type) || obj.type.equals("XCADNonPSBaseRepReference"))
                .collect(Collectors.toList());

        // With nothing left after filtering, the result holds only the prefix option.
        if (idAndTypeList.isEmpty()){
            return result;
        }
        //gather info on selection
        boolean isNonAnalysisFile = false;
        boolean isAnalysisFile = false;
        for(int i=0; i< idAndTypeList.size(); i++){
            // Once both kinds have been seen, the outcome can no longer add options, so the
            // remaining entries are not read.
            if(isAnalysisFile && isNonAnalysisFile ) {
                break;
            }

            final EnoviaID enoviaID = idAndTypeList.get(i).id;
            String type  = idAndTypeList.get(i).type;
            // entries without a type are checked against the database type
            if(!StringUtil.isNullOrEmpty(type) || this._BOServices.getType(enoviaID).equals("XCADNonPSBaseRepReference")){
                String cadObjectType = this._BOServices.getAttributeValue(enoviaID, "XCADNonPSBaseRepReference.V_CADObjectType");
                // Only the exact value "analysis" counts as an analysis file; any other value
                // marks the selection as mixed.
                if (cadObjectType.equals("analysis")){
                    isAnalysisFile = true;
                }else{
                    isNonAnalysisFile = true;
                }
            }
        }
        // Example: two entries both reading "analysis" add both options; one "analysis" and one
        // other value add neither, leaving just the prefix.
        if (isAnalysisFile && !isNonAnalysisFile ) {
            //advanced and related objects options only for analysis-only selections
            options.put(this.CreateAdvancedOption());
            options.put(this.CreateRelatedObjectsOption());
        }

        return result;
    }

    @Override
    public IOperationResult Duplicate(Context context, JSONObject ids, String pid) throws Exception {
        return null;
    }

    @Override
    public IOperationResult Duplicate(Context context, DuplicationInput request, JSONObject ids, String pid) throws Exception {
        return null;
    }

}
