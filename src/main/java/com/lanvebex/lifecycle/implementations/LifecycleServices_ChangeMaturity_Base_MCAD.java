/*
 * Gives a change-maturity adapter whose promote and demote each create a new
 * LifecycleServices_ChangeMaturity_BusinessObject and return its JSON result unchanged, so no
 * state is kept between calls.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleChangeMaturityAdapter;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

public class LifecycleServices_ChangeMaturity_Base_MCAD extends ENOLifecycleChangeMaturityAdapter
{

	public JSONObject Promote(Context context, JSONObject jsoninput)
	{
		return new LifecycleServices_ChangeMaturity_BusinessObject().Promote(context, jsoninput);
	}

	public JSONObject Demote(Context context, JSONObject jsoninput) 
	{
		return new LifecycleServices_ChangeMaturity_BusinessObject().Demote(context, jsoninput);
	}

}
