/*
 * Provides duplicate options and a pre-duplication dependency check for PLM references. The JSON
 * Duplicate collects the physical ids in the request. It refuses the whole request when an
 * analysis result or computation is selected without a parent it depends on, and otherwise hands
 * off to the inherited duplication. A refusal becomes a failure OperationResult holding a
 * localized message and the dependent object's id. A CompletionException raised during the check
 * or the handoff is returned as a CompletionExceptionResult instead of propagating.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.CompletionExceptionResult;
import com.lanvebex.lifecycle.implementations.duplicate.OperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Duplicate_PLMReference_default extends LifecycleServices_Duplicate_Base_IRPC implements IDuplicate {

	public LifecycleServices_Duplicate_PLMReference_default(Context context, NLSHelper nlsHelper) {
		super(context, nlsHelper);
	}

	public LifecycleServices_Duplicate_PLMReference_default(final SvcContainer aServices) {
		super(aServices);
	}

	/**
	 * Returns null rather than an options object; callers that need options must use the overload
	 * that takes request data.
	 */
	public JSONObject GetOptions(Context context) throws MatrixException {
		return null;
	}

	@Override
	public JSONObject GetOptions(final Context context, final String data) throws Exception {
		JSONObject returnValue = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		jsonArray.put(CreatePrefixOption());
		jsonArray.put(CreateClearConfigOption());

		returnValue.put("options", jsonArray);

		return returnValue;
	}

	/**
	 * checkPassed, failedName and failedId record the first missing dependency found; both loops
	 * stop at that point, so only one error is reported even when several analysis objects lack
	 * parents.
	 */
	@Override
	public IOperationResult Duplicate(final Context context, final JSONObject data, final String duplicationParameters) throws Exception {
		boolean checkPassed = true;
		String failedName = "";
		String failedId = "";
		try {

			JSONArray array = data.getJSONArray("data");

			ArrayList<String> physicalIdArray = new ArrayList<String>();

			JSONObject currentEntry = null;

			for (int i = 0; i < array.length(); i++) {
				currentEntry = array.getJSONObject(i);
				// Entries without a physicalid key are neither checked nor counted as present
				// parents.
				if (currentEntry.contains("physicalid")) {
					physicalIdArray.add(currentEntry.getString("physicalid"));
				}
			}
			for (String currentPid : physicalIdArray) {
				DomainObject currentDO = new DomainObject(currentPid);
				// CAD reference
				if (null != currentDO && currentDO.exists(context)) {

					// Only objects of kind XCADNonPSBaseRepReference are inspected, and the object
					// is opened before its CAD object type attribute is read.
					if (currentDO.isKindOf(context, "XCADNonPSBaseRepReference")) {
						currentDO.open(context);
						String cadType = currentDO.getAttributeValue(context, "XCADNonPSBaseRepReference.V_CADObjectType");
						if ("analysisResults".equals(cadType) || "analysisComputations".equals(cadType)) {
							// Analysis objects can only be duplicated together with the parents they depend on
							for (String currentParentPID : LifecycleServices.doesPLMEntitytHaveParentsPIDs(context, currentPid, "XCADBaseDependency")) {
								// A parent counts as present only if its physical id is among the
								// request ids. Example: request [A, P], where A is analysisResults
								// depending on P and Q; P passes, Q fails, failedId becomes A and
								// the name comes from Q.
								if (physicalIdArray.contains(currentParentPID)) {
								} else {
									try {
										checkPassed = false;
										failedId = currentPid;
										BusinessObject bo;
										bo = new BusinessObject(currentParentPID);
										DomainObject failedDomainObject = new DomainObject(bo);
										// The message names the missing parent, not the dependent
										// object; a non-blank PLMEntity.V_Name, trimmed, replaces
										// the object name.
										failedName = failedDomainObject.getName();

										final String vName = failedDomainObject.getAttributeValue(context, "PLMEntity.V_Name");
										if (null != vName && vName.trim().length() > 0) {
											failedName = vName.trim();
										}

									} catch (Exception e) {
										// Best effort attempt
									}

									// Stops at the first missing parent; the check below then
									// leaves the outer loop too.
									break;
								}
							}
							if (!checkPassed) {
								break;
							}
						}
					}
				}
			}

			if (!checkPassed) {
				OperationResult result = new OperationResult();
				// Set State as failure
				result.setState(OperationState.failure);

				// Set the message header
				String message;
				// If the name lookup threw before a name was set, the generic short failure text
				// is used; otherwise the name is formatted into the localized referenced-object
				// pattern.
				if (StringUtil.isNullOrEmpty(failedName)) {
					message = NLSHelper.getNLSStringS("duplicate.short.failed", context);
				} else {
					message = MessageFormat.format(NLSHelper.getNLSStringS("duplicate.duplicate.referenced", context), failedName);
				}
				result.addError(message, EnoviaID.tryParse(failedId));
				return result;
			}

			// Reached only when every inspected analysis object has all its parents in the
			// request.
			return super.Duplicate(context, data, duplicationParameters);
		} catch (CompletionException ce) {
			return new CompletionExceptionResult(new DefaultNLSService(context), ce);
		}

	}

	/**
	 * Forwards unchanged to the parent registration.
	 */
	@Override
    public void registerInstance(final Class clazz, final Object value) {
        super.registerInstance(clazz, value);
    }

}
