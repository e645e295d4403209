/*
 * Binds a body holding one required string array, read from the CollabSpaces key.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class getCSStates {
	@JSONPath(path="CollabSpaces", type="array", arrayType=String.class)
	public String[] collabSpaces;
}
