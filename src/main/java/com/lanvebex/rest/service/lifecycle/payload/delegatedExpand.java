/*
 * Binds a body with a required string array under ids and a string under ExpandUUID.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class delegatedExpand {
	@JSONPath(path="ids", type="array", arrayType=String.class)
	public String[] ids;	
	
	@JSONPath(path="ExpandUUID", type="string")
	public String expandUUID;	
}
