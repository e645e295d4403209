/*
 * Collects timing sections and name-value details for a lifecycle run and turns them into one JSON
 * object. Callers fetch named sections with getSection, time and annotate them, add top-level
 * details with setAddtionalInfo, then call createOutputJson. doAnalysis decides once per instance
 * whether post-analysis is on by reading the JSON value of the LifecyclePerfTimerExpression
 * expression, using the current user's entry first and an "all" entry otherwise. getAllSCForOwner
 * separately lists the current user's assignments.
 */
package com.lanvebex.lifecycle.performance;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class LifecyclePerfAndInfo
{

	/**
	 * Each section name maps to one section, created on first request; with a HashMap, the order
	 * of sections in the output is not fixed.
	 */
	private HashMap<String, LifecyclePerfAndInfoSection> sectionList = new HashMap<String, LifecyclePerfAndInfoSection>();
	private Hashtable<String, String> _nameValuePairs;
	/**
	 * Set on the first doAnalysis call, so the expression is read only once per instance and later
	 * changes to it are not seen.
	 */
	private boolean _checkedForExpression;
	private boolean _doAnalysis;

	public LifecyclePerfAndInfo()
	{
		super();

		_nameValuePairs = new Hashtable<String, String>();
		_checkedForExpression = false;
		_doAnalysis = false;
	}

	/**
	 * Example: the value {"all":{"doPostAnalysis":"true"}} gives true for any user without their
	 * own key, while a user key lacking doPostAnalysis gives false even if "all" would say true;
	 * an absent expression falls back to {} and gives false.
	 */
	public boolean doAnalysis(Context context)
	{
		if (false == _checkedForExpression)
		{
			String expressionvalueString = getExpressionValue(context, "LifecyclePerfTimerExpression", "{}");

			JsonReader jsonReader = Json.createReader(new StringReader(expressionvalueString));
			JsonObject exprobj = jsonReader.readObject();
			String cuser = context.getUser();

			JsonObject curobj = null;

			if (exprobj.containsKey(cuser))
			{
				curobj = exprobj.getJsonObject(cuser);
			}
			else
			{
				if (exprobj.containsKey("all"))
				{
					curobj = exprobj.getJsonObject("all");
				}
			}

			if (null != curobj)
			{
				if (curobj.containsKey("doPostAnalysis"))
				{
					// The flag must be a JSON string such as "true", because getString is used;
					// parseBoolean treats any other text as false.
					_doAnalysis = Boolean.parseBoolean(curobj.getString("doPostAnalysis"));
					_checkedForExpression = true;
				}
				else
				{
					_doAnalysis = false;
					_checkedForExpression = true;
				}

			}
			else
			{
				_doAnalysis = false;
				_checkedForExpression = true;
			}

		}

		return this._doAnalysis;
	}

	/**
	 * Repeated names return the same section object, so timings and details from different callers
	 * accumulate on that one section.
	 */
	public LifecyclePerfAndInfoSection getSection(String sectionName)
	{
		LifecyclePerfAndInfoSection section = null;

		if (sectionList.containsKey(sectionName))
		{
			section = sectionList.get(sectionName);
		}
		else
		{
			section = new LifecyclePerfAndInfoSection(sectionName);
			sectionList.put(sectionName, section);
		}

		return section;

	}

	/**
	 * Top-level name-value pairs are added first, then one member per section name holding "Time"
	 * in HH:MM:SS form merged with that section's own details.
	 */
	public JsonObject createOutputJson()
	{
		JsonObjectBuilder oAggregateJob = null;

		if (null == oAggregateJob)
		{
			oAggregateJob = Json.createObjectBuilder();
			oAggregateJob.addAll(getAdditionalInfo());

			for (String keyname : sectionList.keySet())
			{
				JsonObjectBuilder njob = Json.createObjectBuilder();
				JsonObjectBuilder njoad = sectionList.get(keyname).getAdditionalInfo();
				JsonObjectBuilder oPerfInfo = Json.createObjectBuilder();
				oPerfInfo.add("Time", sectionList.get(keyname).getFormattedTime());
				njob.addAll(oPerfInfo);
				njob.addAll(njoad);
				oAggregateJob.add(keyname, njob);
			}

		}

		JsonObject oJob = oAggregateJob.build();

		return oJob;
	}

	public void setAddtionalInfo(String name, String value)
	{
		_nameValuePairs.put(name, value);
	}

	/**
	 * Builds a fresh builder from the pairs on each call; the order of keys follows Hashtable
	 * enumeration and is unspecified.
	 */
	public JsonObjectBuilder getAdditionalInfo()
	{
		JsonObjectBuilder rv = Json.createObjectBuilder();
		Enumeration<String> publickeys = _nameValuePairs.keys();

		for (String next = ""; publickeys.hasMoreElements();)
		{
			next = publickeys.nextElement();
			rv = rv.add(next, _nameValuePairs.get(next));
		}

		return rv;
	}

	/**
	 * Checks that the expression exists before reading its value, so a missing expression, an
	 * empty value or any MQL error all yield defaultReturn.
	 */
	private String getExpressionValue(Context context, String expressionName, String defaultReturn)
	{
		String rv = defaultReturn;

		try
		{
			String exists = MqlUtil.mqlCommand(context, "list expr $1", new String[]
			{ expressionName });

			if (exists != null && exists.length() > 0)
			{
				String retval = MqlUtil.mqlCommand(context, "print expr $1 select value dump", new String[]
				{ expressionName });

				if (retval != null && retval.length() > 0)
				{
					rv = retval;
				}
			}
		}
		catch (Exception ex)
		{

		}

		return rv;
	}

	/**
	 * Reads the current user's assignments under a pushed context and returns them as a set; each
	 * normal exit pops the context once, and errors are printed and return whatever was collected.
	 */
	public HashSet<String> getAllSCForOwner(Context context) throws Exception
	{
		HashSet<String> rvSC = new HashSet<String>();

		// The user name is taken before the push, so the query concerns the caller and not the
		// pushed user.
		String userName = context.getUser();

		ContextUtil.pushContext(context);

		try
		{
			if (userName.isEmpty())
			{
				ContextUtil.popContext(context);
				return rvSC;
			}

			String cmd = "print person $1 select assignment dump $2;";

			MQLCommand mqlCommand = new MQLCommand();
			ArrayList<String> in = new ArrayList<String>();
			String out[] =
			{ userName, "|" };
			in.addAll(Arrays.asList(out));
			mqlCommand.executeCommand(context, cmd, in);
			String result = mqlCommand.getResult();

			if (null != result)
			{
				// Removes every carriage return and line feed so that the last assignment carries
				// no trailing newline into the set.
				result = result.replaceAll("(\\r|\\n)", "");

				// For example, "a|b" gives {a, b}, while an empty result gives a set holding one
				// empty string, since split returns [""].
				String[] arrayAssignments = result.split("\\|");

				if (arrayAssignments.length > 0)
				{
					for (int c = 0; c < arrayAssignments.length; c++)
					{
						rvSC.add(arrayAssignments[c]);
					}
				}
			}

			ContextUtil.popContext(context);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ContextUtil.popContext(context);
		}

		return rvSC;

	}

}
