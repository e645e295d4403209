/*
 * Groups the CompletionData entries of one command in a table keyed by string. It also keeps an
 * origin name, an ordered-data flag, a running count of order groups and a table of objects
 * attached by extensions.
 */
package com.lanvebex.lifecycle.itf;

import java.util.Hashtable;

public final class CompletionObject
{
	private Hashtable<String, CompletionData>	m_completionTable;
	private boolean								m_isDataOrdered;
	private String								m_originName;
	private int									m_orderedListCount;
	private Hashtable<String, Object>			m_modelPluginObjects;

	public CompletionObject()
	{
		initData();
	}

	public Hashtable<String, CompletionData> getCompletionTable()
	{
		return m_completionTable;
	}

	public void setCompletionTable( Hashtable<String, CompletionData> completionTable )
	{
		m_completionTable = completionTable;
	}

	public String getOrigin()
	{
		return m_originName;
	}

	public void setOrigin( String name )
	{
		m_originName = name;
	}

	public boolean getIsDataOrdered()
	{
		return m_isDataOrdered;
	}

	public void setIsDataOrdered( boolean orderedData )
	{
		m_isDataOrdered = orderedData;
	}

	public int getOrderedListGroupCount()
	{
		return m_orderedListCount;
	}

	/**
	 * Hands out group numbers 1, 2, 3 and so on. The count starts at -1, so the first call lifts
	 * it to 0 and then increments it to 1.
	 */
	public int getNextOrderedListGroupNumber()
	{
		if ( m_orderedListCount < 1 ) {
			m_orderedListCount = 0;
		}
		m_orderedListCount++;
		return m_orderedListCount;
	}

	// Method to return an Object that was processed (or added) by a
	// LifecycleExtension implementation
	public Object getProcessObject( String name )
	{
		if ( null == name ) {
			return null;
		}
		return m_modelPluginObjects.get( name );
	}

	// Method to add an Object to be processed (or associated with an Object or
	// Data) by a
	// LifecycleExtension implementation
	public void setObjectOrigin( String name, Object value )
	{
		// Stores value under name in the extension-object table that getProcessObject reads; the
		// origin name from setOrigin is not touched.
		m_modelPluginObjects.put( name, value );
	}

	private void initData()
	{
		m_completionTable = new Hashtable<String, CompletionData>();
		m_isDataOrdered = false;
		m_originName = "";
		m_modelPluginObjects = new Hashtable<String, Object>();
		m_orderedListCount = -1;
	}
}
