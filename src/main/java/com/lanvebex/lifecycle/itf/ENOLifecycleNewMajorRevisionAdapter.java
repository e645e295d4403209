/*
 * Supplies default behaviour for the new major revision contract so subclasses override only what
 * they need: GetOptions and Complete return empty JSON objects, and NewMajorRevision returns a
 * failure report.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleNewMajorRevisionAdapter implements ENOLifecycleNewMajorRevisionItf
{
	@Override
	public JSONObject GetOptions(Context context)
	{
		return new JSONObject();
	}

	@Override
	public JSONObject Complete(Context context, JSONObject jsonin)
	{
		return new JSONObject();
	}

	@Override
	public JSONObject NewMajorRevision(Context context, JSONObject jsonin)
	{
		return GetDefaultResult();
	}

	/**
	 * Builds {status: "failure", results: [], report: [{error: "no implementation", physicalids:
	 * []}]} as a new object on each call; exceptions from put are swallowed, so a partly filled
	 * object can come back.
	 */
	private JSONObject GetDefaultResult()
	{
		JSONObject jsonret = new JSONObject();

		try
		{
			jsonret.put("status", "failure");
			jsonret.put("results", new JSONArray());
			JSONArray ida = new JSONArray();
			JSONObject jo1 = new JSONObject();
			String serr = "no implementation";
			jo1.put("error", serr);
			jo1.put("physicalids", ida);
			JSONArray jarespectivemsgs = new JSONArray();
			jarespectivemsgs.put(jo1);
			jsonret.put("report", jarespectivemsgs);
		}
		catch (Exception ex)
		{

		}

		return jsonret;
	}
}
