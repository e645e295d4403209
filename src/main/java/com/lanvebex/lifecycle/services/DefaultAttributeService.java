/*
 * Implements the attribute service by handing each of its three lookups, the single-object map,
 * the multi-object pair lists and the single-object pair list, to the matching static
 * LifecycleAttributes method together with the context given at construction.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Design pattern ATTRIBUTE SERVICES
 */
public class DefaultAttributeService implements IAttributeService
{
	private Context _context;

	public DefaultAttributeService(Context context)
	{
		this._context = context;
	}

	@Override
	public Map<String, String> getAttributesMap(String businessObjectId, List<String> attributes) throws MatrixException
	{
		// The same stored context is passed on every call, so every lookup runs against that one
		// context.
		return LifecycleAttributes.getAttributesMap(_context, businessObjectId, attributes);
	}

	@Override
	public Map<String, List<Pair<String, String>>> getAttributes(List<String> businessObjectIds, List<String> attributes) throws MatrixException
	{
		return LifecycleAttributes.getAttributes(_context, businessObjectIds, attributes);
	}

	@Override
	public List<Pair<String, String>> getAttributes(String businessObjectId, List<String> attributes) throws MatrixException
	{
		return LifecycleAttributes.getAttributes(_context, businessObjectId, attributes);
	}

}
