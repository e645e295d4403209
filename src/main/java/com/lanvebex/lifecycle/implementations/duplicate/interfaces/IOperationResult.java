package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.matrixone.json.JSONObject;

import java.util.List;

/**
 * Accumulates an operation's outcome: result items, state, information messages, errors and an
 * optional JSON result. join takes another result, and toJson produces a string form of this one.
 */
public interface IOperationResult {
    List<IResultItem> getResult();

    OperationState getState();

    void addResult(IResultItem resultItem);

    void setState(OperationState opState);

    void setPartialFailureMessage(String message);

    void addInformationMessage(String message);

    List<String> getInformationMessages();

    List<ResultErrorItem> getErrors();

    void join(IOperationResult rightResult);

    String toJson();

    boolean haveJsonBlob();

    void setJsonResult(JSONObject json);

    JSONObject getJsonResult();
}
