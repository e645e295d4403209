/*
 * Collects the outcome of a duplicate operation and renders it as JSON with "report", "results"
 * and "status" keys. It holds either in-memory result items, errors and information messages, or a
 * JSON blob received from elsewhere. `setJsonResult` clears all state, rewrites a "succeeded"
 * status to "success", and parses the blob back into items, errors and state, so both forms agree.
 * Later partial failures go into both the error list and the stored blob. `toJson` returns the
 * stored blob when present and builds one from the fields otherwise. `join` merges another result,
 * adopting its blob while this one is still empty, and lets failure override other states.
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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;

import matrix.util.MatrixException;

public class OperationResult implements IOperationResult {
	private List<IResultItem> _result;
	private List<ResultErrorItem> _errors;
	/**
	 * Starts undefined so that the first `join` adopts the other result's state instead of merging
	 * into it.
	 */
	private OperationState _operationState = OperationState.undefined;
	private String _errorMessage;
	private List<String> _informationMessages;
	private INLSService nlsSvc;
	private JSONObject _jsonResult;


		
	public OperationResult() {
		this.nlsSvc = new NullNLSService();
		_reset();
	}

	public OperationResult(INLSService nlsSvc) {
		this.nlsSvc = nlsSvc;
		_reset();
	}

	/**
	 * No separate `_reset` call is needed here because `setJsonResult` performs it before storing
	 * the blob.
	 */
	public OperationResult(INLSService nlsSvc, JSONObject json) {
		this.nlsSvc = nlsSvc;
		setJsonResult(json);
	}

	@Override
	public OperationState getState() {
		return _operationState;
	}

	@Override
	public void setState(OperationState state) {
		_operationState = state;
	}

	/**
	 * The message is always added to the error list and, when a blob is stored, also appended to
	 * its "report" array, so `toJson` shows it either way.
	 */
	@Override
	public void setPartialFailureMessage(String msg) {
		_errors.add(new ResultErrorItem(msg, null));
		_setResultArrayError(msg);
	}

	@Override
	public List<IResultItem> getResult() {
		return Collections.unmodifiableList(_result);
	}

	@Override
	public void addResult(IResultItem item) {
		_result.add(item);
	}

	@Override
	public List<ResultErrorItem> getErrors() {
		return Collections.unmodifiableList(_errors);
	}

	@Override
	public void join(IOperationResult operationResult) {
		// `setJsonResult` clears the lists, so the errors and messages gathered so far are copied
		// first and re-added afterwards. The errors are also appended into the adopted blob.
		if(_result.isEmpty() && _jsonResult == null && operationResult.haveJsonBlob()) {
			List<ResultErrorItem> previousErrors = new ArrayList<>(_errors);
			List<String> previousInfos = new ArrayList<>(_informationMessages);
			setJsonResult(operationResult.getJsonResult());
			_informationMessages.addAll(previousInfos);
			for(ResultErrorItem previousError : previousErrors) {
				_errors.add(previousError);
				_setResultArrayError(previousError.errorMessage);
			}
		} else {
			// In this branch the other result's blob, if any, is ignored and only its items and
			// errors are merged.
			_result.addAll(operationResult.getResult());
			_errors.addAll(operationResult.getErrors());
		}
		for(String infoMsg : operationResult.getInformationMessages()) {
			_informationMessages.add(infoMsg);
		}
		// undefined joined with success gives success, success joined with failure gives failure,
		// and failure stays failure whatever is joined.
		if(_operationState == OperationState.undefined) {
			setState(operationResult.getState());
		} else if(_operationState != OperationState.failure && operationResult.getState() == OperationState.failure) {
			setState(OperationState.failure);
		}
	}

	@Override
	public String toJson() {
		if (_jsonResult != null) {
			return _jsonResult.toString();
		}
		return _toJson();
	}

	public void addError(String msg, EnoviaID relevantItem) {
		_errors.add(new ResultErrorItem(msg,relevantItem));
	}

	/**
	 * Mutates `_errors`: when there are no errors and the state is not success, a generic error is
	 * added once, and it then also shows in `getErrors`.
	 */
	private String _toJson() {
		if(_errors.isEmpty() && _operationState != OperationState.success) {
			if(_errorMessage == null) {
				_errorMessage = nlsSvc.get("duplicate.failed.noinfo");
			}
			_errors.add(new ResultErrorItem(_errorMessage, null));
		}
		JsonArrayBuilder errorArrayBuilder = Json.createArrayBuilder();
		_errors.forEach(error -> {
			if(error.errorItem.isPresent()) {
				errorArrayBuilder.add(Json.createObjectBuilder().add("error", error.errorMessage).add("physicalids",error.errorItem.get().toString()));
			} else {
				errorArrayBuilder.add(Json.createObjectBuilder().add("error", error.errorMessage));
			}
		});
		// Information messages go into the same "report" array as the errors, tagged "warning"
		// instead of "error".
		_informationMessages.forEach(msg -> {
			errorArrayBuilder.add(Json.createObjectBuilder().add("warning",msg));
		});

		JsonArrayBuilder bOArrayBuilder = Json.createArrayBuilder();
		// Only `IResultItemBO` items are written, and a missing source id is written as the string
		// "NULL".
		_result.stream().filter(p -> (p instanceof IResultItemBO)).forEach(item -> {
			bOArrayBuilder.add(Json.createObjectBuilder().add("physicalid",item.getTargetID()).add("sourceid",(item.getSourceID() != null) ? item.getSourceID() : "NULL").add("isRoot", ((IResultItemBO) item).getIsRoot()));
		});	

		// "results" wraps the items in one inner array, the same shape `_parseResultsArray` reads
		// at index 0. Any state other than success, undefined included, is written as "failure".
		JsonObject result = Json.createObjectBuilder()
				.add("report",errorArrayBuilder)
				.add("results", Json.createArrayBuilder().add(bOArrayBuilder))
				.add("status",_operationState == OperationState.success ? "success" : "failure")
				.build();

		return result.toString();
	}

	@Override
	public boolean haveJsonBlob() {
		return (_jsonResult != null);
	}

	@Override
	public void setJsonResult(JSONObject json) {
		_reset();
		_jsonResult = json;
		_patchJsonResult();
		_parseJsonResult(json.toString());
	}

	/**
	 * Without a stored blob, a fresh object is built from `toJson` each time and not stored; if
	 * that throws, the trace is printed and null is returned.
	 */
	@Override
	public JSONObject getJsonResult() {
		if(_jsonResult == null){
			try {
				return new JSONObject(this.toJson());
			} catch (MatrixException e) {
				e.printStackTrace();
			}
		}
		return _jsonResult;
	}

	private void _reset() {
		_result = new ArrayList<>();
		_errors = new ArrayList<>();
		_informationMessages = new ArrayList<>();
		_errorMessage = null;
		_jsonResult = null;
	}

	/**
	 * Clearing the blob makes `toJson` regenerate the output from the fields and the generic
	 * message.
	 */
	private void _setGenericFailure(String msg) {
		_operationState = OperationState.failure;
		_errorMessage = msg;
		_jsonResult = null;
	}

	/**
	 * Changes the stored object in place, which is the instance passed to `setJsonResult`, so the
	 * caller's object also sees the rewritten status.
	 */
	private void _patchJsonResult() {
		try {
			if(!_jsonResult.contains("status")) {
				return;
			}	
			if(((String)_jsonResult.get("status")).equals("succeeded")) {
				_jsonResult.put("status", "success");
			}
		} catch (MatrixException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The state comes from "status", is forced to failure by any error, and becomes generic
	 * failure when there are neither items nor errors. Generic failure also drops the blob. For
	 * example, a blob with status "success" and "results" [[]] ends as failure with the no-info
	 * message, and its JSON is regenerated.
	 */
	private void _parseJsonResult(String json) {
		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject object = jsonReader.readObject();
		jsonReader.close();
		try {
			if(object.containsKey("results")){
				_parseResultsArray(object.getJsonArray("results"));
			}

			if(object.containsKey("report")) {
				_parseReportArray(object.getJsonArray("report"));
			}

			if(object.containsKey("status")) {
				if (object.getString("status").equals("success")) {
					_operationState = OperationState.success;
				} else {
					_operationState = OperationState.failure;
				}
			} else {
				_operationState = OperationState.failure;
			}

			if (!_errors.isEmpty()) {
				_operationState = OperationState.failure;
			}

			if (_errors.isEmpty() && _result.isEmpty()) {
				_setGenericFailure(nlsSvc.get("duplicate.failed.noinfo"));
			}
		} catch(Exception e) {
			_setGenericFailure(nlsSvc.get("duplicate.failed.noinfo"));
		}
	}

	/**
	 * Replaces the error list. Entries with only "warning" are dropped and not kept as information
	 * messages. An entry with neither key gets the generic message.
	 */
	private void _parseReportArray(JsonArray reportArray) {
		_errors = reportArray.stream().map(JsonObject.class::cast)
						.filter(e -> e.containsKey("error") || !e.containsKey("warning")).map(e -> {
			String errMsg =  nlsSvc.get("duplicate.failed.noinfo");
			EnoviaID errEid = null;
			if(e.containsKey("error")) {
				errMsg = e.getString("error");
			}
			if(e.containsKey("physicalids")) {
				try {
					errEid = EnoviaID.parse(e.getString("physicalids"));
				} catch(Exception ex) {
					// an unparsable id leaves the error without item
				}
			}
			return new ResultErrorItem(errMsg, errEid);
		}).collect(Collectors.toList());
	}

	/**
	 * Rebuilds the top-level object from "report", "results" and "status" only, so any other key
	 * in the stored blob is not carried over.
	 */
	private void _setResultArrayError(String msg) {
		if(_jsonResult == null) {
			return;
		}
		try {
			JSONArray _jsonResultArray = _jsonResult.contains("results") ? _jsonResult.getJSONArray("results") : null;
			String status = _jsonResult.contains("status") ? (String) _jsonResult.get("status") : null;
			JSONArray reportArray = _jsonResult.contains("report") ? _jsonResult.getJSONArray("report") : new JSONArray();
			JSONObject newError = new JSONObject();
			newError.put("error", msg);
			reportArray.put(newError);

			JSONObject jsonResult = new JSONObject();
			jsonResult.put("report", reportArray);
			if(_jsonResultArray != null) {
				jsonResult.put("results", _jsonResultArray);
			}
			if(status != null) {
				jsonResult.put("status", status);
			}
			_jsonResult = jsonResult;
		} catch(Exception e) {
		}
	}

	/**
	 * Only the first inner array is read. The source id is taken from "sourceid", else from the
	 * V_DerivedFrom attribute, else from "derivedFromPhysicalid". An item without "physicalid"
	 * throws, which `_parseJsonResult` turns into generic failure.
	 */
	private void _parseResultsArray(JsonArray results) {
		if(results.isEmpty()) {
			_result = new ArrayList<>();
			return;
		}
		_result = results.getJsonArray(0).stream().map(JsonObject.class::cast).map(e ->{
			String targetID = e.getString("physicalid");
			EnoviaID _targetID = EnoviaID.parse(targetID);
			EnoviaID sourceID = null;
			try {
				if(e.containsKey("sourceid")) {
					sourceID = EnoviaID.parse(e.getString("sourceid"));
				} else if (e.containsKey("attribute[PLMReference.V_DerivedFrom]")) {
					sourceID = EnoviaID.parse(e.getString("attribute[PLMReference.V_DerivedFrom]"));
				} else if (e.containsKey("derivedFromPhysicalid")) {
					sourceID = EnoviaID.parse(e.getString("derivedFromPhysicalid"));
				}
			} catch(Exception ex) {
				sourceID = EnoviaID.parse("00000000000000000000000000000000");

			}
			boolean isRoot = false;
			if(e.containsKey("isRoot")) {
				isRoot = e.getBoolean("isRoot");
			}
			return new ResultItemBO(_targetID, sourceID, isRoot);
		}).collect(Collectors.toList());
	}

	@Override
	public void addInformationMessage(String message){
		_informationMessages.add(message);
	}

	/**
	 * Returns a new list each call, so callers can change it without touching this result.
	 */
	@Override
	public List<String> getInformationMessages(){
		List<String> messages = new ArrayList<>();
		for(String m : _informationMessages) {
			messages.add(m);
		}

		return messages;
	}
}
