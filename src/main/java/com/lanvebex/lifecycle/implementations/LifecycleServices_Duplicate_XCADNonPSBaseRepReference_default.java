/*
 * Decides which duplicate options to offer for XCAD non-PS base representations, based on the CAD
 * object type of the selected objects. GetOptions starts from an empty options array and parses
 * the request into pid-and-type entries. It then appends prefix, advanced and related-objects
 * entries according to the set returned by getOpts. getOpts reads types and attributes through the
 * injected IBOServices and keeps no state between calls.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.IBOServices;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default extends LifecycleServices_Duplicate_Base_IRPC implements IDuplicate {

    public LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default(final Context context, final NLSHelper nlsHelper) {
		super(context, nlsHelper);
	}

	public LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default(final SvcContainer aServices) {
		super(aServices);
	}

	/**
	 * Appending in a fixed order of if checks keeps the array order stable, because HashSet
	 * iteration order is not defined.
	 */
	@Override
    public JSONObject GetOptions(final Context ctx, final String data) throws Exception {
        final JSONObject options = new JSONObject();
        options.put("options", new JSONArray());

        final getOptionsWithType input = JSONPathParser.parse(data, getOptionsWithType.class);

        final Set<opt> evaluatedOpts = getOpts(this._BOServices, input.objs);
        if (evaluatedOpts.contains(opt.prefix)) {
            options.getJSONArray("options").put(CreatePrefixOption());
        }
        if (evaluatedOpts.contains(opt.advanced)) {
            options.getJSONArray("options").put(CreateAdvancedOption());
        }
        if (evaluatedOpts.contains(opt.relObjs)) {
            options.getJSONArray("options").put(CreateRelatedObjectsOption());
        }

        return options;
    }

    /**
     * Members of the set returned by getOpts; their order here does not affect the order of the
     * response.
     */
    public enum opt {
        prefix,
        advanced,
        relObjs
    }

    /**
     * Prefix is always offered. Advanced and related objects are added together only when at least
     * one object is counted and every counted object has CAD object type analysis. Example: two
     * typed entries with analysis and analysis give {prefix, advanced, relObjs}; analysis plus any
     * other value gives {prefix}; an empty array gives {prefix}.
     */
    public static Set<opt> getOpts(final IBOServices services, final pidAndTypeArray[] objs) throws Exception {
        final Set<opt> evaluatedOpts = new HashSet<>();
        evaluatedOpts.add(opt.prefix);

        // Keeps only entries typed XCADNonPSBaseRepReference or carrying no type; entries of other
        // types are dropped before any lookup.
        final List<pidAndTypeArray> arrays = Arrays.stream(objs).filter(pidAndTypeArray -> StringUtil.isNullOrEmpty(pidAndTypeArray.type) || pidAndTypeArray.type.equals("XCADNonPSBaseRepReference")).collect(Collectors.toList());

        if (arrays.isEmpty()) {
            return evaluatedOpts;
        }
        int analysisCount = 0;
        int othersCount = 0;

        for (int a = 0; a < arrays.size(); a++) {
            // Stops early once both an analysis and a non-analysis object have been seen, since
            // the result can no longer change.
            if (analysisCount != 0 && othersCount != 0) {
	            break;
            }
            // Entries that carry a type have already passed the filter, so only untyped entries
            // cost a type lookup; an untyped entry of another type is counted in neither total.
            final EnoviaID id = arrays.get(a).id;

            // Objects without a given type are looked up
            if (!StringUtil.isNullOrEmpty(arrays.get(a).type) || services.getType(id).equals("XCADNonPSBaseRepReference")) {
                // Only the exact value analysis counts toward analysisCount; every other value
                // counts as other.
                if (services.getAttributeValue(id, "XCADNonPSBaseRepReference.V_CADObjectType").equals("analysis")) {
	                analysisCount++;
                } else {
	                othersCount++;
                }
            }
        }

        // When no untyped entry resolves to the expected type, both counts stay zero and only
        // prefix is returned.
        if (analysisCount != 0 && othersCount == 0) {
            evaluatedOpts.add(opt.advanced);
            evaluatedOpts.add(opt.relObjs);
        }

        return evaluatedOpts;
    }

    @Override
	public IOperationResult Duplicate(Context context, JSONObject data, String duplicationParameters) throws Exception {
		return null;
	}

	@Override
	public IOperationResult Duplicate(Context context, DuplicationInput data, String duplicationParameters)
			throws Exception {
		return null;
	}

}
