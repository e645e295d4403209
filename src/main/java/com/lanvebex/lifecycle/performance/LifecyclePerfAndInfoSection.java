/*
 * Times one named step with a stopwatch and collects details for it as plain strings, JSON object
 * builders and JSON array builders, which getAdditionalInfo merges into one builder.
 */
package com.lanvebex.lifecycle.performance;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.Enumeration;
import java.util.Hashtable;

public class LifecyclePerfAndInfoSection
{
	/**
	 * Guards the stopwatch: a second sectionStart while running keeps the original start time, and
	 * sectionEnd without a start leaves the previous elapsed value.
	 */
	private boolean _isRunning = false;
	private String _sectionName;
	private StopWatchTimer _stopWatch;
	private Hashtable<String, String> _nameValuePairs;
	private Hashtable<String, JsonObjectBuilder> _objbuilders;
	private Hashtable<String, JsonArrayBuilder> _arraybuilders;

	public LifecyclePerfAndInfoSection(String sectionName)
	{
		_sectionName = sectionName;
		_stopWatch = new StopWatchTimer();

		_nameValuePairs = new Hashtable<String, String>();
		_objbuilders = new Hashtable<String, JsonObjectBuilder>();
		_arraybuilders = new Hashtable<String, JsonArrayBuilder>();
	}

	/**
	 * Starting again after an end resets the start time, so the elapsed value covers only the
	 * latest start-end pair, not a running total.
	 */
	public void sectionStart()
	{
		if (_isRunning)
		{
			return;
		}
		else
		{
			_stopWatch.Start();
			_isRunning = true;
		}
	}

	public void sectionEnd()
	{
		if (!_isRunning)
		{
			return;
		}
		else
		{
			_isRunning = false;
			_stopWatch.Stop();
		}
	}

	public String getName()
	{
		return _sectionName;
	}

	public String getFormattedTime()
	{
		return _stopWatch.Format();
	}

	public void setAdditionalInfo(String name, JsonObjectBuilder value)
	{
		_objbuilders.put(name, value);
	}

	public void setAdditionalInfo(String name, JsonArrayBuilder value)
	{
		_arraybuilders.put(name, value);
	}

	public void setAddtionalInfo(String name, String value)
	{
		_nameValuePairs.put(name, value);
	}

	/**
	 * Adds the strings, then the object builders, then the array builders; when one name appears
	 * in several tables, the later add replaces the earlier value, and key order within each table
	 * is unspecified.
	 */
	public JsonObjectBuilder getAdditionalInfo()
	{
		JsonObjectBuilder rv = Json.createObjectBuilder();
		String next = "";
		Enumeration<String> publickeys = _nameValuePairs.keys();
		for (; publickeys.hasMoreElements();)
		{
			next = publickeys.nextElement();
			rv = rv.add(next, _nameValuePairs.get(next));
		}

		publickeys = _objbuilders.keys();
		for (; publickeys.hasMoreElements();)
		{
			next = publickeys.nextElement();
			rv = rv.add(next, _objbuilders.get(next));
		}

		publickeys = _arraybuilders.keys();
		for (; publickeys.hasMoreElements();)
		{
			next = publickeys.nextElement();
			rv = rv.add(next, _arraybuilders.get(next));
		}

		return rv;
	}

}
