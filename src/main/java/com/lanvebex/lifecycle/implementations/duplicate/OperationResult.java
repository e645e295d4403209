/*
 * Collects the outcome of a duplicate operation as result items, errors and information messages,
 * and serializes it to JSON with report, results and status keys. A JSON blob adopted through
 * setJsonResult is parsed back into the lists. While the blob is held, toJson returns it, and
 * later partial failures are patched into its report. join merges another result, and a failure on
 * either side wins.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItemBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultErrorItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemBO;
import com.lanvebex.lifecycle.services.INLSService;
import com.lanvebex.lifecycle.services.NullNLSService;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class OperationResult implements IOperationResult
{
	private List<IResultItem> _result;
	private List<ResultErrorItem> _errors;

	private OperationState _operationState;
	private String _errorMessage;
	private List<String> _informationMessages;
	private INLSService nlsSvc;

	/**
	 * While this is non-null, toJson returns it as it is and haveJsonBlob reports true.
	 */
	private JSONObject _jsonResult;

	public OperationResult()
	{
		_operationState = OperationState.undefined;
		nlsSvc = new NullNLSService();
		_reset();
	}

	public OperationResult(INLSService nlsSvc)
	{
		_operationState = OperationState.undefined;
		this.nlsSvc = nlsSvc;
		_reset();
	}

	public OperationResult(INLSService nlsSvc, JSONObject jsonInput)
	{
		_operationState = OperationState.undefined;
		this.nlsSvc = nlsSvc;
		// jsonInput must be non-null, because setJsonResult dereferences it.
		setJsonResult(jsonInput);
	}

	@Override
	public OperationState getState()
	{
		return _operationState;
	}

	@Override
	public void setState(OperationState state)
	{
		_operationState = state;
	}

	@Override
	public void setPartialFailureMessage(String message)
	{
		// The error is recorded in the list and, when a blob is held, in the blob's report as
		// well.
		_errors.add(new ResultErrorItem(message, null));
		_setResultArrayError(message);
	}

	@Override
	public List<IResultItem> getResult()
	{
		// This is a read-only view, not a copy; parsing or _reset replaces the list, so views
		// taken earlier keep showing the old one.
		return Collections.unmodifiableList(_result);
	}

	@Override
	public void addResult(IResultItem item)
	{
		_result.add(item);
	}

	@Override
	public List<ResultErrorItem> getErrors()
	{
		return Collections.unmodifiableList(_errors);
	}

	@Override
	public void join(IOperationResult other)
	{
		// The other result's blob is adopted only while this result holds no items and no blob of
		// its own. Earlier errors and messages are saved first because setJsonResult clears every
		// list.
		if (_result.isEmpty() && _jsonResult == null && other.haveJsonBlob())
		{
			List<ResultErrorItem> previousErrors = new ArrayList<>(_errors);
			List<String> previousInfos = new ArrayList<>(_informationMessages);
			// This also sets the state from the blob's status before the merge below.
			setJsonResult(other.getJsonResult());
			_informationMessages.addAll(previousInfos);
			for (ResultErrorItem previousError : previousErrors)
			{
				_errors.add(previousError);
				_setResultArrayError(previousError.errorMessage);
			}
		}
		else
		{
			_result.addAll(other.getResult());
			_errors.addAll(other.getErrors());
		}
		for (String m : other.getInformationMessages())
			_informationMessages.add(m);
			
		// An undefined state takes the other's state; after that only failure can change it.
		// Success joined with failure becomes failure, and failure joined with success stays
		// failure.
		if (_operationState == OperationState.undefined)
			setState(other.getState());
		else
		{
			if (_operationState != OperationState.failure && other.getState() == OperationState.failure)
				setState(OperationState.failure);
		}
	}

	@Override
	public String toJson()
	{
		if (_jsonResult != null)
			return _jsonResult.toString();
		return _toJson();
	}

	public void addError(String s, EnoviaID ei)
	{
		_errors.add(new ResultErrorItem(s, ei));
	}

	private String _toJson()
	{
		// if status != success and no error was reported, add a default text.
		if (_errors.isEmpty() && _operationState != OperationState.success)
		{
			if (_errorMessage == null)
				_errorMessage = nlsSvc.get("duplicate.failed.noinfo");
			// The fallback error stays in _errors, so getErrors sees it and a second call does not
			// add it again.
			_errors.add(new ResultErrorItem(_errorMessage, null));
		}

		JsonArrayBuilder errorsAsJson = Json.createArrayBuilder();
		_errors.forEach(ri -> {
			if (ri.errorItem.isPresent())
				errorsAsJson.add(Json.createObjectBuilder().add("error", ri.errorMessage)
								.add("physicalids", ri.errorItem.get().toString()));
			else
				errorsAsJson.add(Json.createObjectBuilder().add("error", ri.errorMessage));
		});
		
		// Information messages share the report array as warning entries, which parsing skips.
		_informationMessages.forEach(message -> errorsAsJson.add(Json.createObjectBuilder().add("warning", message)));

		JsonArrayBuilder jsonResults = Json.createArrayBuilder();
		// Only business-object items are written; a null source ID is written as the text NULL.
		_result.stream().filter(IResultItemBO.class::isInstance).forEach(r -> {
			jsonResults.add(Json.createObjectBuilder().add("physicalid", r.getTargetID())
							.add("sourceid", r.getSourceID() != null ? r.getSourceID() : "NULL")
							.add("isRoot", ((IResultItemBO) r).getIsRoot()));
		});

		// results nests one inner array; for example, two items give results:[[{...},{...}]],
		// which _parseResultsArray reads at index 0. An undefined state is written as failure.
		JsonObject jsonRes = Json.createObjectBuilder().add("report", errorsAsJson)
						.add("results", Json.createArrayBuilder().add(jsonResults))
						.add("status", _operationState == OperationState.success ? "success" : "failure").build();
		return jsonRes.toString();
	}

	@Override
	public boolean haveJsonBlob()
	{
		return _jsonResult != null;
	}

	@Override
	public void setJsonResult(JSONObject jsonResult)
	{
		// Order matters: old content is cleared, the status text is normalized, then the blob is
		// parsed into lists and a state. A parse that ends in a generic failure drops the blob
		// again.
		_reset();
		_jsonResult = jsonResult;
		_patchJsonResult();
		_parseJsonResult(_jsonResult.toString());
	}

	@Override
	public JSONObject getJsonResult()
	{
		// Without a blob, this builds a new JSONObject from toJson on each call without storing
		// it, and returns null if parsing fails.
		if (_jsonResult == null)
			try
			{
				return new JSONObject(toJson());
			}
			catch (MatrixException e)
			{
				e.printStackTrace();
			}
		return _jsonResult;
	}

	private void _reset()
	{
		_result = new ArrayList<>();
		_errors = new ArrayList<>();
		_informationMessages = new ArrayList<>();
		_errorMessage = null;
		_jsonResult = null;
	}

	private void _setGenericFailure(String message)
	{
		// With the blob gone, toJson rebuilds the document from fields and emits _errorMessage as
		// the default error.
		_operationState = OperationState.failure;
		_errorMessage = message;
		_jsonResult = null;
	}

	private void _patchJsonResult()
	{
		try
		{
			if (!_jsonResult.contains("status"))
				return;
			// succeeded becomes success, the only status text _parseJsonResult treats as success.
			if (((String) _jsonResult.get("status")).equals("succeeded"))
				_jsonResult.put("status", "success");
		}
		catch (MatrixException e)
		{
			e.printStackTrace();
		}
	}

	private void _parseJsonResult(String jsonResult)
	{
		StringReader stringReader = new StringReader(jsonResult);
		JsonReader jsonReader = Json.createReader(stringReader);
		JsonObject jsonObject = jsonReader.readObject();
		jsonReader.close();

		try
		{
			if (jsonObject.containsKey("results"))
				_parseResultsArray(jsonObject.getJsonArray("results"));
			if (jsonObject.containsKey("report"))
				_parseReportArray(jsonObject.getJsonArray("report"));
			if (jsonObject.containsKey("status"))
			{
				if (jsonObject.getString("status").equals("success"))
					_operationState = OperationState.success;
				else
					_operationState = OperationState.failure;
			}
			else
				_operationState = OperationState.failure;

			// Any reported error forces failure, even when the status says success.
			if (!_errors.isEmpty())
				_operationState = OperationState.failure;

			// A blob with neither errors nor results, for example one carrying only a success
			// status, becomes a generic failure.
			if (_errors.isEmpty() && _result.isEmpty())
			{
				String message = nlsSvc.get("duplicate.failed.noinfo");
				_setGenericFailure(message);
			}
		}
		catch (Exception e)
		{
			// Any parse problem, such as a wrong value type or a result without physicalid, ends
			// in the same generic failure.
			String message = nlsSvc.get("duplicate.failed.noinfo");
			_setGenericFailure(message);
		}
	}

	private void _parseReportArray(JsonArray reportArray)
	{
		// Entries with an error key, or with neither key, are kept, so pure warnings are dropped.
		// For example, [{error:x},{warning:w},{}] yields x and the localized default message. An
		// unparsable physicalids value leaves the ID null.
		_errors = reportArray.stream().map(JsonObject.class::cast)
						.filter(item -> item.containsKey("error") || !item.containsKey("warning")).map(item -> {
			String message = nlsSvc.get("duplicate.failed.noinfo");
			EnoviaID id = null;
			if (item.containsKey("error"))
				message = item.getString("error");
			if (item.containsKey("physicalids"))
				try
				{
					id = EnoviaID.parse(item.getString("physicalids"));
				}
				catch (Exception e)
				{
				}
			return new ResultErrorItem(message, id);
		}).collect(Collectors.toList());
	}

	private void _setResultArrayError(String msg)
	{
		// Without a blob, the error list alone feeds _toJson.
		if (_jsonResult == null)
			return;
		JSONArray jsonresults, jreport;
		String status;
		try
		{
			jsonresults = _jsonResult.contains("results") ? _jsonResult.getJSONArray("results") : null;
			status = _jsonResult.contains("status") ? (String) _jsonResult.get("status") : null;
			jreport = _jsonResult.contains("report") ? _jsonResult.getJSONArray("report") : new JSONArray();
			JSONObject error = new JSONObject();
			error.put("error", msg);
			jreport.put(error);
			// The rebuilt object keeps only report, results and status, with the status unchanged.
			// On any exception the blob stays as it was.
			JSONObject json = new JSONObject();
			json.put("report", jreport);
			if (jsonresults != null)
				json.put("results", jsonresults);
			if (status != null)
				json.put("status", status);
			_jsonResult = json;
		}
		catch (Exception e)
		{
		}
	}

	private void _parseResultsArray(JsonArray resultArray)
	{
		if (resultArray.isEmpty())
		{
			_result = new ArrayList<>();
			return;
		}
		// Only the first inner array is read, matching the nesting that _toJson writes.
		_result = resultArray.getJsonArray(0).stream().map(JsonObject.class::cast).map(item -> {
			EnoviaID physicalid = EnoviaID.parse(item.getString("physicalid"));
			EnoviaID sourceid = null;

			try
			{
				// Source lookup order is sourceid, then V_DerivedFrom, then derivedFromPhysicalid;
				// with none present, the source stays null.
				if (item.containsKey("sourceid"))
					sourceid = EnoviaID.parse(item.getString("sourceid"));
				else if (item.containsKey("attribute[PLMReference.V_DerivedFrom]"))
					sourceid = EnoviaID.parse(item.getString("attribute[PLMReference.V_DerivedFrom]"));
				else if (item.containsKey("derivedFromPhysicalid"))
					sourceid = EnoviaID.parse(item.getString("derivedFromPhysicalid"));
			}
			catch (Exception e)
			{
				// A source ID that fails to parse becomes this fixed ID instead of aborting the
				// whole parse.
				sourceid = EnoviaID.parse("00000000000000000000000000000000");
			}

			boolean isRoot = false;
			if (item.containsKey("isRoot"))
				isRoot = item.getBoolean("isRoot");

			ResultItemBO result = new ResultItemBO(physicalid, sourceid, isRoot);
			return result;
		}).collect(Collectors.toList());
	}

	@Override
	public void addInformationMessage(String message)
	{
		_informationMessages.add(message);	
	}

	@Override
	public List<String> getInformationMessages()
	{
		// Returns a copy, unlike the views returned by getResult and getErrors.
		List<String> ret = new ArrayList<>();
		
		for (String message : _informationMessages)
			ret.add(message);

		return ret;
	}
	
}
