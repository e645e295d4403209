/*
 * Binds a body with a required SecurityContexts string array stored in secCtxs, a required Command
 * string and an optional extraInfo flag that starts false.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class filterValidSCs {
	@JSONPath(path="SecurityContexts", type="array", arrayType=String.class)
	public String[] secCtxs;		

	@JSONPath(path="Command", type="string")
	public String command; 
	
	@JSONPath(path="extraInfo", type="boolean", optional=true)
	public boolean extraInfo=false;
}
