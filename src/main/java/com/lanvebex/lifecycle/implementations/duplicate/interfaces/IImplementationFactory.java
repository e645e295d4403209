package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.services.IGetImplementation;
import com.lanvebex.lifecycle.utils.Pair;
import com.matrixone.json.JSONObject;

import java.util.List;

import matrix.db.Context;

/**
 * For a context and JSON request, resolves a list of implementation objects, each paired with a
 * JSONObject. The overload also takes an IGetImplementation modifier.
 */
public interface IImplementationFactory 
{
    List<Pair<Object, JSONObject>> get(Context ctx, JSONObject json) throws Exception;
    List<Pair<Object, JSONObject>> get(Context ctx, JSONObject json, IGetImplementation modifier) throws Exception;
}
