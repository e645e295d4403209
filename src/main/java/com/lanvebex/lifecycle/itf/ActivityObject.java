/*
 * Wraps a database object id with the activity data gathered for it, and caches what is learned
 * about the object. Type questions go to DomainObject only when the cache cannot answer them, and
 * positive answers are kept in _objectTypeSet. Interface names are not fetched; callers record
 * them through setInterface.
 */
package com.lanvebex.lifecycle.itf;

import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

public final class ActivityObject
{
	private ArrayList<ActivityData>	_dataList;

	private String					_objectId;

	/**
	 * Type names known to match this object: the looked-up type name plus every name that
	 * isObjectOfType has confirmed.
	 */
	private HashSet<String>			_objectTypeSet;
	private String					_objectType;
	
	private HashSet<String>         _interfaceSet;
	private boolean                 _interfacesSet;

	public ActivityObject()
	{
		_init();
	}

	private void _init()
	{
		_dataList = new ArrayList<ActivityData>();
		_objectId = "";
		_objectType = "";
		_objectTypeSet = new HashSet<String>();
		_interfaceSet = new HashSet<String>();
		_interfacesSet = false;
	}

	public ActivityObject( String objectId )
	{
		_init();
		_objectId = objectId;
	}

	public void addActivityData( ActivityData data )
	{
		_dataList.add( data );
	}

	public ArrayList<ActivityData> getActivityData()
	{
		return _dataList;
	}

	public String getObjectId()
	{
		return _objectId;
	}

	public void setObjectId( String objectId )
	{
		_objectId = objectId;
	}

	public void setObjectType( String objectType )
	{
		_objectType = objectType;
	}

	/**
	 * Queries the database only when no type is stored yet and the id is non-empty, then keeps the
	 * found name so later calls skip the lookup. On a missing object or a failed lookup, the stack
	 * trace is printed and the current value, empty by default, is returned.
	 */
	public String getObjectType( Context context )
	{
		if ( ( _objectType == null || _objectType.isEmpty() ) && !_objectId.isEmpty() ) {
			try {
				DomainObject dobj = new DomainObject( _objectId );
				if ( dobj != null && dobj.exists( context ) ) {
					_objectType = dobj.getTypeName( context );
					_objectTypeSet.add( _objectType );
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
		return _objectType;
	}

	/**
	 * Only matches are cached, so a false answer is recomputed on every call. A missing object or
	 * a failed lookup also yields false.
	 */
	public boolean isObjectOfType( Context context, String objectType )
	{
		if ( _objectTypeSet.contains( objectType ) ) {
			return true;
		}

		try {
			DomainObject dobj = new DomainObject( _objectId );
			if ( dobj != null && dobj.exists( context ) ) {
				if ( true == dobj.isKindOf( context, objectType ) ) {
					_objectTypeSet.add( objectType );
				}
				else {
					return false;
				}
				return true;
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return false;
	}
	
	public void setInterface( String interfaceName )
	{
		// Set even for a null or empty name, so areInterfacesSet can be true while getInterfaces
		// is empty.
		_interfacesSet = true;
		if( null != interfaceName && !interfaceName.isEmpty() )
		{
			_interfaceSet.add( interfaceName );
		}
	}
	
	public Set<String> getInterfaces()
	{
		return _interfaceSet;
	}
	
	public boolean areInterfacesSet()
	{
		return _interfacesSet;
	}
	
	public boolean doesObjectHaveInterface( String interfaceName )
	{
		if( _interfaceSet.contains( interfaceName ) )
		{
			return true;
		}
		return false;
	}
}
