/*
 * Operation result that is always a failure and stores nothing. Every setter, add method and join
 * discards its input, and each list getter returns a new empty list on every call. The JSON views
 * are built from one fixed failure document with an empty report and empty results.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultErrorItem;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class NullOperationResult implements IOperationResult
{

	@Override
	public List<IResultItem> getResult()
	{
		return new ArrayList<>();
	}

	@Override
	public void addResult(IResultItem item)
	{

	}

	@Override
	public OperationState getState()
	{
		return OperationState.failure;
	}

	@Override
	public void setState(OperationState state)
	{

	}

	@Override
	public List<ResultErrorItem> getErrors()
	{
		return new ArrayList<>();
	}

	@Override
	public String toJson()
	{
		// This text is the whole output; getJsonResult parses it into a new JSONObject on each
		// call.
		return "{report:[],results:[],status:\"failure\"}";
	}

	@Override
	public void setJsonResult(JSONObject result)
	{

	}

	@Override
	public JSONObject getJsonResult()
	{
		try
		{
			return new JSONObject(toJson());
		}
		catch (MatrixException e)
		{
			// If the fixed text cannot be parsed, callers get null rather than an exception.
			return null;
		}
	}

	@Override
	public void setPartialFailureMessage(String message)
	{

	}

	@Override
	public void join(IOperationResult other)
	{
	}

	@Override
	public boolean haveJsonBlob()
	{
		return false;
	}
	@Override
	public void addInformationMessage(String message)
	{		
	}
	@Override
	public List<String> getInformationMessages()
	{
		return new ArrayList<>();
	}
}
