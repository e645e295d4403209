/*
 * Binds a request in which all three keys are optional: an array of i18nState entries, and string
 * arrays of types and policies.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class i18n {
	@JSONPath(path="states", type="array", arrayType=i18nState.class, optional=true)
	public i18nState[] states;
	
	@JSONPath(path="types", type="array", arrayType=String.class, optional=true)
	public String[] types;	
	
	@JSONPath(path="policies", type="array", arrayType=String.class, optional=true)
	public String[] policies;	
}
