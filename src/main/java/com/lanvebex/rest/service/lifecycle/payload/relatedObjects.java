/*
 * Binds a related-objects request: a required ids array, a required RelatedObjectsUUID string
 * stored in the field getRelatedObjectsUUID, and an optional expand flag that defaults to false.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class relatedObjects {
	@JSONPath(path="ids", type="array", arrayType=String.class)
	public String[] ids;	
	
	@JSONPath(path="RelatedObjectsUUID", type="string")
	public String getRelatedObjectsUUID;	
	
	@JSONPath(path="expand", type="bool", optional=true)
	public boolean expand;
}
