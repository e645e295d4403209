/*
 * Wraps another attribute service and caches, per object id, every attribute value it has already
 * fetched. Only names not yet in the cache go to the wrapped service, and the cached and fetched
 * values are merged into one result map.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Design pattern ATTRIBUT SERVICE: decorator that cache getAttributeMap results
 */
public class CachedAttributeService implements IAttributeService
{
	private IAttributeService _attributeService;

	private Map<String, Map<String, String>> _cache = new HashMap<>();

	public CachedAttributeService(IAttributeService attributeService)
	{
		_attributeService = attributeService;
	}

	@Override
	public Map<String, String> getAttributesMap(String objectId,
			List<String> attributes) throws MatrixException
	{
		Map<String, String> result = new HashMap<>();
		if (_cache.containsKey(objectId))
		{
			Map<String, String> objAttributes = _cache.get(objectId);
			// The request is split here: cached names go straight into the result and are dropped
			// from the list, so only misses remain. For example, if the cache holds Title for id X
			// and the request asks for Title and Owner, only Owner is fetched.
			attributes = attributes.stream()
					.filter(att -> {
						if (objAttributes.containsKey(att))
						{
							result.put(att, objAttributes.get(att));
							return false;
						}
						return true;
					})
					.collect(Collectors.toList());
		}
		else
		{
			_cache.put(objectId, new HashMap<>());
		}
		// A name that the wrapped service returns no entry for is not cached, so it is requested
		// again on the next call.
		if (!attributes.isEmpty())
		{
			Map<String, String> objAttributes = _attributeService.getAttributesMap(objectId, attributes);

			for (Map.Entry<String, String> att : objAttributes.entrySet())
			{
				Map<String, String> cachedObjAttributes = _cache.get(objectId);
				result.put(att.getKey(), att.getValue());
				cachedObjAttributes.put(att.getKey(), att.getValue());
			}
		}
		return result;
	}

	@Override
	public Map<String, List<Pair<String, String>>> getAttributes(
			List<String> ids, List<String> attributes) throws MatrixException
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public List<Pair<String, String>> getAttributes(String objectId,
			List<String> attributes) throws MatrixException
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
