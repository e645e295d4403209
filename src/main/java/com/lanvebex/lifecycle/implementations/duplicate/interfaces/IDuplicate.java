package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * Top-level duplicate contract: GetOptions yields JSON options for a context and company,
 * Duplicate runs a JSON request under a policy, and the setters inject services.
 */
public interface IDuplicate 
{
    JSONObject GetOptions(Context ctx, String companyName) throws Exception;
    IOperationResult Duplicate(Context ctx, JSONObject json, String duplicationPolicy) throws Exception;
    void setStrategies(SvcContainer services);
    void registerInstance(Class<?> classs, Object instance);
}
