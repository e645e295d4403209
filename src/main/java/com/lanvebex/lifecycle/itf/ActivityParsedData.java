/*
 * Carries one parsed activity entry: who acted, what was done with an optional URL, when it
 * happened, free text lines and named links. Until they are set, the two activity slots read as
 * null, while the person slots are empty strings and the date is the creation time.
 */
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public final class ActivityParsedData
{
	private String					_parser;
	private String[]				_person;
	/**
	 * Both slots start null, unlike the person slots, so getActivityString and getActivityURL
	 * return null until their setters run.
	 */
	private String[]				_activity;
	/**
	 * Defaults to the moment the object is constructed.
	 */
	private Date					_date;
	/**
	 * Stays null until a line is set or added; getDescriptiveText turns that null into an empty
	 * array.
	 */
	private ArrayList<String>		_descriptiveTextArray;
	// <key, <linkText, linkUrl>>
	private HashMap<String, String[]>	_links;

	public ActivityParsedData()
	{
		_init();
	}

	private void _init()
	{
		_parser = "";
		_person = new String[3]; // {initials, fullName, picture url}
		_person[0] = "";
		_person[1] = "";
		_person[2] = "";
		_activity = new String[2]; // {activity string, url}
		_date = new Date();
		_descriptiveTextArray = null;
		_links = new HashMap<String, String[]>();
	}

	// Setters
	public void setParser( String parser )
	{
		_parser = parser;
	}

	// *************************************************************************************
	public void setActivityString( String activity )
	{
		_activity[0] = activity;
	}

	public void setActivityURL( String url )
	{
		_activity[1] = url;
	}

	// *************************************************************************************
	public void setPersonInitials( String initials )
	{
		// A null argument is ignored and the slot keeps its previous value, empty by default. The
		// other two person setters behave the same way.
		if ( null != initials ) {
			_person[0] = initials;
		}
	}

	public void setPersonFullName( String fullName )
	{
		if ( null != fullName ) {
			_person[1] = fullName;
		}
	}

	public void setPersonPictureURL( String url )
	{
		if ( null != url ) {
			_person[2] = url;
		}
	}

	// *************************************************************************************
	public void setDate( Date date )
	{
		_date = date;
	}

	// *************************************************************************************
	public void setNewDescriptiveText( String descriptiveText )
	{
		// Replaces all earlier lines with this single one, whereas addDescriptiveTextLine appends.
		_descriptiveTextArray = new ArrayList<String>();
		_descriptiveTextArray.add( descriptiveText );
	}

	public void addDescriptiveTextLine( String descriptiveText )
	{
		if ( null == _descriptiveTextArray ) {
			_descriptiveTextArray = new ArrayList<String>();
		}
		_descriptiveTextArray.add( descriptiveText );
	}

	// *************************************************************************************
	public void addLink( String key, String linkText, String linkUrl )
	{
		String[] urls = new String[2];
		urls[0] = linkText;
		urls[1] = linkUrl;
		// A key that is already present is overwritten, so each key holds one text and URL pair.
		_links.put( key, urls );
	}

	// Getters
	public String getParser()
	{
		return _parser;
	}

	public String getActivityString()
	{
		return _activity[0];
	}

	public String getActivityURL()
	{
		return _activity[1];
	}

	public String getPersonInitials()
	{
		return _person[0];
	}

	public String getPersonFullName()
	{
		return _person[1];
	}

	public String getPersonPictureURL()
	{
		return _person[2];
	}

	public Date getDate()
	{
		return _date;
	}

	public String[] getDescriptiveText()
	{
		if ( null == _descriptiveTextArray ) {
			return new String[0];
		}
		String[] text = new String[_descriptiveTextArray.size()];
		return _descriptiveTextArray.toArray( text );
	}

	public String getLinkText( String key )
	{
		// An unknown key yields an empty string, not null; getLinkURL does the same.
		if ( _links.containsKey( key ) ) {
			return _links.get( key )[0];
		}
		return "";
	}

	public String getLinkURL( String key )
	{
		if ( _links.containsKey( key ) ) {
			return _links.get( key )[1];
		}
		return "";
	}

	public ArrayList<String> getLinks()
	{
		// Builds a new list of the keys in HashMap iteration order, which follows no set sequence.
		ArrayList<String> linkArray = new ArrayList<String>();
		Set<String> linksSet = _links.keySet();
		if ( linksSet.size() > 0 ) {
			for (String key : linksSet) {
				linkArray.add( key );
			}
		}
		return linkArray;
	}
}
