/*
 * Supplies icons for a map of object wrappers by passing them, with the context given at
 * construction, to LifecycleAttributes.getIcons and returning its map.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Map;

import matrix.db.Context;

public class DefaultIconService implements IIconService
{
	private Context context;

	public DefaultIconService(Context context)
	{
		this.context = context;
	}

	@Override
	public Map<String, Icon> getIcons(
			Map<String, ObjectWrapperAbstract> objectWrappers)
	{
		return LifecycleAttributes.getIcons(context, objectWrappers);
	};
}
