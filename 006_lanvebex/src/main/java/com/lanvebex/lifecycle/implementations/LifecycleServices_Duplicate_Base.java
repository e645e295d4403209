package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateAdapter;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Base class for the duplicate implementations.
 */
public abstract class LifecycleServices_Duplicate_Base extends ENOLifecycleDuplicateAdapter {

	/**
	 * Context.
	 */
	protected Context _context;

	/**
	 * NLS Helper.
	 */
	protected NLSHelper _nls;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param nls
	 */
	public LifecycleServices_Duplicate_Base(Context context, NLSHelper nls) {
		_context = context;
		_nls = nls;
	}

	/**
	 * Create an Option JSON object.
	 * 
	 * @param key
	 * @param nlsKeyName
	 * @param type
	 * @param value
	 * @return
	 * @throws MatrixException
	 */
	protected JSONObject CreateOption(String key, String nlsKeyName, String type, Object value) throws MatrixException {
		JSONObject ret = new JSONObject();

		ret.put("key", key);
		ret.put("nlsKey", _nls.getNLSString(nlsKeyName, _context));
		ret.put("type", type);
		ret.put("value", value);

		return ret;
	}

	/**
	 * Create the Prefix Option JSON object.
	 * 
	 * @return
	 * @throws MatrixException
	 */
	protected JSONObject CreatePrefixOption() throws MatrixException {
		return CreateOption("prefix", "duplicate.options.prefix", "text", "");
	}


	/**
	 * Create the WholeStructure Option JSON object.
	 * 
	 * @return
	 * @throws MatrixException
	 */
	protected JSONObject CreateWholeStructureOption() throws MatrixException {
		return CreateOption("wholeStructure", "duplicate.options.wholeStructure", "checkbox", true);
	}	
	
	/**
	 * Create the Forced WholeStructure Option JSON object.
	 * 
	 * @return
	 * @throws MatrixException
	 */
	protected JSONObject CreateForcedWholeStructureOption() throws MatrixException {
		JSONObject ret = CreateWholeStructureOption();
		ret.put("availability", false);
		return ret;
	}
}
