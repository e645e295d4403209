/*
 * Binds a request with a required data array of getOptsArray entries, held in ids, and an optional
 * command string.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class getOptions {
	@JSONPath(path="data", type="array", arrayType=getOptsArray.class)
	public getOptsArray[] ids;

	@JSONPath(path="command", type="string", optional=true)
	public String command;	
}
