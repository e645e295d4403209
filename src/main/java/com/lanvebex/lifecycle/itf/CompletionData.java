/*
 * Describes one object taking part in a lifecycle command. It holds the object's type, origin and
 * source, named string values, objects attached by extensions, whether the command may run on it
 * and why, its order and order group, and processing outcome flags. initData gives every field
 * except the source list a default, so a new instance needs no further setup.
 */
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;
import java.util.Hashtable;

public final class CompletionData
{
	private String						m_objectType;
	private String						m_objectOrigin;
	private ArrayList<String>			m_objectSource;
	private Hashtable<String, Object>	m_modelPluginObjects;
	private Hashtable<String, String>	m_objectNameValuePairs;
	private boolean						m_isValidForCommand;
	private String						m_validForCommandMessage;
	private int							m_OrderGroup;
	private int							m_Order;
	private boolean						m_processedByWebcore;
	private boolean						m_postProcessSuccess;

	public CompletionData()
	{
		initData();
	}

	public boolean getValidForCommand()
	{
		return m_isValidForCommand;
	}

	/**
	 * Works as a one-way latch: once the flag is false, later calls cannot raise it again. For
	 * example, after setValidForCommand(false), a call with true leaves the flag false.
	 */
	public void setValidForCommand( boolean valid )
	{
		if ( m_isValidForCommand ) {
			m_isValidForCommand = valid;
		}
	}

	public String getValidForCommandMessage()
	{
		return m_validForCommandMessage;
	}

	public void setValidForCommandMessage( String message )
	{
		m_validForCommandMessage = message;
	}

	public boolean getProcessedByWebcore()
	{
		return m_processedByWebcore;
	}

	public void setProcessedByWebcore( boolean processed )
	{
		m_processedByWebcore = processed;
	}

	public boolean getPostProcessedSuccessfully()
	{
		return m_postProcessSuccess;
	}

	/**
	 * Same latch as setValidForCommand, starting from true, so a failure reported once stays
	 * recorded.
	 */
	public void setPostProcessedSuccessfully( boolean success )
	{
		if ( m_postProcessSuccess ) {
			m_postProcessSuccess = success;
		}
	}

	public String getObjectType()
	{
		return m_objectType;
	}

	public void setObjectType( String objectType )
	{
		// Null is stored as an empty string, so getObjectType never returns null.
		if ( null == objectType ) {
			objectType = "";
		}
		m_objectType = objectType;
	}

	public String getObjectOrigin()
	{
		return m_objectOrigin;
	}

	public void setObjectOrigin( String origin )
	{
		m_objectOrigin = origin;
	}

	public ArrayList<String> getObjectSource()
	{
		return m_objectSource;
	}

	public void setObjectSource( ArrayList<String> objectSource )
	{
		m_objectSource = objectSource;
	}

	public int getObjectOrderGroup()
	{
		return m_OrderGroup;
	}

	public void setObjectOrderGroup( int orderGroup )
	{
		if ( orderGroup < 1 ) {
			m_OrderGroup = -1;
		}
		m_OrderGroup = orderGroup;
	}

	public String getObjectValue( String name )
	{
		// Returns null for a name that was never stored.
		if ( m_objectNameValuePairs.containsKey( name ) ) {
			return (String) m_objectNameValuePairs.get( name );
		}
		return null;
	}

	/**
	 * Hashtable rejects a null name or value with a NullPointerException.
	 */
	public void setObjectValue( String name, String value )
	{
		m_objectNameValuePairs.put( name, value );
	}

	public int getObjectOrder()
	{
		return m_Order;
	}

	public void setObjectOrder( int order )
	{
		if ( order < 1 ) {
			m_Order = -1;
		}
		m_Order = order;
	}

	// Method to return an Object that was processed (or added) by a
	// LifecycleExtension implementation
	public Object getProcessObject( String name )
	{
		// Guards the lookup, since Hashtable.get throws on a null key.
		if ( null == name ) {
			return null;
		}
		return m_modelPluginObjects.get( name );
	}

	// Method to add an Object to be processed (or associated with an Object or
	// Data) by a
	// LifecycleExtension implementation
	public void setProcessObject( String name, Object value )
	{
		m_modelPluginObjects.put( name, value );
	}

	private void initData()
	{
		m_isValidForCommand = true;
		m_validForCommandMessage = "";
		m_objectType = "";
		m_objectOrigin = "Input";
		m_modelPluginObjects = new Hashtable<String, Object>();
		m_objectNameValuePairs = new Hashtable<String, String>();
		// Order and group start at -1 and origin at Input. The validity and post-processing flags
		// start at true, so the latches above can only lower them.
		m_Order = -1;
		m_OrderGroup = -1;
		m_processedByWebcore = false;
		m_postProcessSuccess = true;
	}
}
