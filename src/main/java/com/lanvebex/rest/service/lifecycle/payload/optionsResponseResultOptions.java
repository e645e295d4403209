/*
 * Describes one option in an options result; all four string keys, nlsKey, type, value and key,
 * are required.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class optionsResponseResultOptions {
	@JSONPath(path="nlsKey", type="string")
	public String nlsKey;
	
	@JSONPath(path="type", type="string")
	public String type;
	
	@JSONPath(path="value", type="string")
	public String value;
	
	@JSONPath(path="key", type="string")
	public String key;
	
	
}
