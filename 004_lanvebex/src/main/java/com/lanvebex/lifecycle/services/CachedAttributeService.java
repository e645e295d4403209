/*
 * Wraps an IAttributeService with a cache of attribute values, kept per object id, that lives as
 * long as this instance. getAttributesMap takes the requested names that are already cached from
 * the cache, fetches the rest in one call to the wrapped service, and stores whatever that call
 * returns. Entries are never evicted.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class CachedAttributeService implements IAttributeService
{
  private IAttributeService _attributeService;
  private Map<String, Map<String, String>> _cache = new HashMap<>();


  public CachedAttributeService(IAttributeService service) {
    _attributeService = service;
  }

  @Override
  public Map<String, String> getAttributesMap(String id, List<String> attributeNames) throws MatrixException
  {
    Map<String, String> result = new HashMap<>();

    // Hits are copied into result and removed from the request. The filter collects into a new
    // list, so the caller's list is not modified.
    if (_cache.containsKey(id)) {
      Map<String, String> cachedAttributes = _cache.get(id);
      attributeNames = attributeNames.stream().filter(name -> {
        if (cachedAttributes.containsKey(name)) {
          result.put(name, cachedAttributes.get(name));
          return false;
        } else {
          return true;
        }
      }).collect(Collectors.toList());
    } else {
      // The first call for an id creates an empty cache entry, so the loop below can always add to
      // it.
      _cache.put(id, new HashMap<>());
    }
    // No call is made when every name was cached. A name that the wrapped service does not return
    // is not cached, so it is requested again on the next call.
    if (!attributeNames.isEmpty()) {
      Map<String, String> attributes = _attributeService.getAttributesMap(id, attributeNames);
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        Map<String, String> cachedAttributes = _cache.get(id);
        result.put(attribute.getKey(), attribute.getValue());
        cachedAttributes.put(attribute.getKey(), attribute.getValue());
      }
    }
    return result;
  }

  @Override
  public Map<String, List<Pair<String, String>>> getAttributes(List<String> ids, List<String> attributeNames)
      throws MatrixException
  {
    throw  new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public List<Pair<String, String>> getAttributes(String id, List<String> attributeNames) throws MatrixException
  {
    throw  new UnsupportedOperationException("Not yet implemented");
  }
}
