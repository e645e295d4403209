/*
 * Binds an options reply: a required results array of optionsResponseResult entries, an optional
 * hasExtProviders array of pidArray entries, and a required status string.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class optionsResponse {
	@JSONPath(path="results", type="array", arrayType=optionsResponseResult.class)
	public optionsResponseResult[] result;
	
	@JSONPath(path="hasExtProviders", type="array", arrayType=pidArray.class, optional = true)
	public pidArray[] hasExtProviders;

	@JSONPath(path="status", type="string")
	public String status;
}
