/*
 * Binds a capabilities request: a required data array of pidAndTypeArray entries, a required
 * command string, and three optional flags.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class getCaps {
	@JSONPath(path="data", type="array", arrayType=pidAndTypeArray.class)
	public pidAndTypeArray[] ids;

	@JSONPath(path="command", type="string")
	public String command;
	
	/**
	 * Boxed Boolean fields start as null, so an unset flag can be told from false; authoring is a
	 * primitive and defaults to true instead.
	 */
	@JSONPath(path="enableProto", type="boolean", optional=true)
	public Boolean enableProto;
	
	@JSONPath(path="validateInput", type="boolean", optional=true)
	public Boolean validateInput;

	@JSONPath(path="authoring", type="boolean", optional=true)
	public boolean authoring=true;
}
