/*
 * Describes one entry of an options reply: a required implementation string with required arrays
 * of optionsResponseResultObjects and optionsResponseResultOptions, so objects and options are
 * grouped per implementation.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class optionsResponseResult {
	@JSONPath(path="implementation", type="string")
	public String implementation;
	
	@JSONPath(path="objects", type="array", arrayType=optionsResponseResultObjects.class)
	public optionsResponseResultObjects[] objects;
	
	@JSONPath(path="options", type="array", arrayType=optionsResponseResultOptions.class)
	public optionsResponseResultOptions[] options;
}
