/*
 * Base class for delete adapters. It holds the JSON key constants, an empty options answer and
 * builders for the referencing and I3DX error texts. Thin hooks forward parent lookup and
 * reporting to LifecycleServices, and a check decides whether a partial delete still has valid
 * objects after failures are carried over from their sources. A fallback runs the
 * DomainObject-based delete. Subclasses can override the hooks to change lookup or reporting.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringJoiner;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * LifecycleServices_Delete_Base_IRPC is the I3DX version of LifecycleServices_Delete_Base.
 */

public class LifecycleServices_Delete_Base_IRPC extends ENOLifecycleDeleteAdapter
{
	protected boolean wholeStructure;
	protected static final String			DEFAULT												= "default";
	protected static final String			_DEFAULT											= "_default";
	protected static final String			_NOPREPROCESS										= "_nopreprocess";

	protected static final String			DELETE												= "Delete";
	protected static final String			RESULTS												= "results";
	protected static final String			IMPLEMENTATION										= "implementation";
	protected static final String			OBJECTS												= "objects";
	protected static final String			DATA												= "data";
	protected static final String			OPTIONS 											= "options";
	protected static final String			TYPE 												= "type";
	protected static final String			PHYSICALID 											= "physicalid";
	protected static final String			PHYSICALID_PLURAL									= PHYSICALID+"s";
	protected static final String			STATUS												= "status";
	protected static final String			REPORT												= "report";
	protected static final String			SUCCESS												= "success";
	protected static final String			FAILURE												= "failure";
	protected static final String			ERROR 												= "error";
	protected static final String			DOPREPROCESSING 									= "doPreprocessing";

	/**
	 * Answers {"options":[]}; if the put fails, the object is returned empty.
	 */
	public JSONObject GetOptions(Context context) {
		JSONObject jsonOptions = new JSONObject();
		try {
			jsonOptions.put(OPTIONS, new JSONArray());
		}
		catch(Exception ex) {
			// ignored: the options stay empty
		}
		return jsonOptions;
	}
	
	/**
	 * An empty list gives the generic failure text. Otherwise the names fill the localized
	 * "delete.delete.referenced" pattern, for example ["P1","P2"] becoming "(P1,P2)".
	 */
	protected String referencingError(Context context, List<String> referencedObjects)
	{
		if (referencedObjects.isEmpty())
		{
			return NLSHelper.getNLSStringS("delete.delete.genericFailure", context);
		}
		String message = NLSHelper.getNLSStringS("delete.delete.referenced", context);
		StringJoiner names = new StringJoiner(",", "(", ")");
		referencedObjects.forEach(names::add);
		return MessageFormat.format(message, names.toString());
	}

	/**
	 * Delegates with the fixed value "PLMInstance"; a subclass can override this to change the
	 * lookup.
	 */
	protected List<String> doesObjectHaveParents(Context context, String physicalid) throws Exception
	{
		return LifecycleServices.doesPLMEntitytHaveParents(context, physicalid, "PLMInstance");
	}

	/**
	 * This and the next two hooks forward to LifecycleServices unchanged, so subclasses can
	 * replace the reporting.
	 */
	protected void createErrorReport(JSONArray jsonDeleteInputArray, String physicalId, String message) throws MatrixException
	{
		LifecycleServices.createErrorReport(jsonDeleteInputArray, physicalId, message);
	}

	protected JSONObject failureReturn(Context context, JSONObject jsonInput, JSONArray resultOne, CompletionObject completionOne) throws MatrixException
	{
		return LifecycleServices.failureReturn(context, jsonInput, resultOne, completionOne);
	}

	protected JSONObject fatalError(Context context, JSONArray jsonInputArray) throws MatrixException
	{
		return LifecycleServices.fatalError(context, jsonInputArray);
	}

	/**
	 * Returns true when at least one entry is still valid after Input entries inherit invalidity
	 * from their sources, and false for a null object or table. For example, if A is an Input
	 * entry with source B and B is invalid with the message "locked", then A becomes invalid with
	 * "locked", and the result is false when there are no other entries.
	 */
	protected boolean checkAndUpdateForPartial(CompletionObject deleteCompletionObject)
	{
		if (null == deleteCompletionObject)
		{
			return false;
		}

		boolean bChanged = false;

		Hashtable completionTable = deleteCompletionObject.getCompletionTable();

		if (null == completionTable)
		{
			return false;
		}

		Enumeration listKeys = completionTable.keys();

		// Iterating through elements using Key
		while (listKeys.hasMoreElements())
		{
			String key = (String) listKeys.nextElement();

			CompletionData completionData = (CompletionData) completionTable.get(key);

			boolean bValidForCommand = completionData.getValidForCommand();

			String strObjectOrigin = completionData.getObjectOrigin();

			List listObjectSource = completionData.getObjectSource();

			if (bValidForCommand)
			{
				if ("Input".equals(strObjectOrigin))
				{
					if (null != listObjectSource && listObjectSource.size() > 0)
					{
						int siz = listObjectSource.size();
						boolean bValidInputObject = true;
						for (int j = 0; j < siz; j++)
						{
							String  sourcekey = (String) listObjectSource.get(j);
							// Source keys that are blank or absent from the table are ignored; an
							// invalid source marks this entry invalid and copies its message.
							if(null != sourcekey && !sourcekey.trim().isEmpty() && completionTable.containsKey(sourcekey)) {
								CompletionData sourceCompletionData = (CompletionData) completionTable.get(sourcekey);
								if (!sourceCompletionData.getValidForCommand())
								{
									bValidInputObject = false;
									completionData.setValidForCommand(false);
									completionData.setValidForCommandMessage(sourceCompletionData.getValidForCommandMessage());
								}
							}
						}

						if (bValidInputObject)
						{
							bChanged = true;
						}
					}
					else
					{
						// Input object existing as top node
						bChanged = true;
					}
				}
				else
				{
					// Entries not of Input origin count whenever they are still valid.
					bChanged = true;
				}

			}
		}

		return bChanged;
	}

	/**
	 * Looks up the output's error tag in the "PLMServerActionErrors" catalog.
	 */
	protected static String getI3DXErrors(Context context, I3DXDeleteOutputs deletOPO)
	{
		return NLSHelper.getNLSStringS(deletOPO.getErrorTag(), "PLMServerActionErrors", context);
	}

	/**
	 * On an exception, the empty object created here is returned, with no status key.
	 */
	protected JSONObject defaultDelete(Context context, JSONObject jsoninput)
	{
		JSONObject jsonResult = new JSONObject();
		try
		{

			jsonResult = LifecycleServices_Delete_Base.DomainObjectDelete(context, jsoninput);

		}
		catch (Exception e)
		{
		
		}

		return jsonResult;
	}

}
