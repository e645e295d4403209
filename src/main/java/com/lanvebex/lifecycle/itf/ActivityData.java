/*
 * Holds one piece of activity input as a raw string, together with the parsed entries taken from
 * it. Both constructors start with an empty parsed list, and the raw string defaults to empty.
 */
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;

public final class ActivityData
{
	private ArrayList<ActivityParsedData>	_parsedDataArray;

	private String							_rawData				= "";

	public ActivityData()
	{
		_initData();
	}

	public ActivityData( String rawData )
	{
		_initData( rawData );
	}

	private void _initData()
	{
		_rawData = "";
		_parsedDataArray = new ArrayList<ActivityParsedData>();
	}

	private void _initData( String rawData )
	{
		_rawData = rawData;
		_parsedDataArray = new ArrayList<ActivityParsedData>();
	}

	// Getters
	public String getRawData()
	{
		return _rawData;
	}

	// Setters
	public void setRawData( String rawData )
	{
		_rawData = rawData;
	}

	/**
	 * Discards all earlier entries, so the list holds exactly this one afterwards, whereas
	 * addParsedData appends.
	 */
	public void setNewParsedData( ActivityParsedData parsedData )
	{
		_parsedDataArray = new ArrayList<ActivityParsedData>();
		_parsedDataArray.add( parsedData );
	}

	public void addParsedData( ActivityParsedData parsedData )
	{
		if ( null == _parsedDataArray ) {
			_parsedDataArray = new ArrayList<ActivityParsedData>();
		}
		_parsedDataArray.add( parsedData );
	}

	/**
	 * Returns the live list rather than a copy, so changes the caller makes are seen by this
	 * object.
	 */
	public ArrayList<ActivityParsedData> getParsedData()
	{
		return _parsedDataArray;
	}

}
