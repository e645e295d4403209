/*
 * Each call creates a new LifecycleServices_Delete_Document_default and returns its answer
 * unchanged, so nothing is kept between Delete and GetOptions.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * LifecycleServices_Delete_DOCUMENTS_default delegates delete and options to LifecycleServices_Delete_Document_default.
 * 
 */
public class LifecycleServices_Delete_DOCUMENTS_default extends ENOLifecycleDeleteAdapter
		{

	/**
	 * The JSON result, including status and report, comes straight from the document
	 * implementation.
	 */
	@Override
	public JSONObject Delete(Context context, JSONObject jsonInput)
	{
		return new LifecycleServices_Delete_Document_default().Delete(context, jsonInput);
	}

	@Override
	public JSONObject GetOptions(Context context)
	{
		return new LifecycleServices_Delete_Document_default().GetOptions(context);
	}

}
