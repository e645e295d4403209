/*
 * Binds an expand request with a required command string and ids array, plus optional filter
 * strings, two boolean flags and select_bo/select_rel string arrays.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class federatedExpand {
	@JSONPath(path="command", type="string")
	public String command;
	
	@JSONPath(path="ids", type="array", arrayType=String.class)
	public String[] ids;	
	
	@JSONPath(path="filter", type="string", optional=true)
	public String filter;
	
	@JSONPath(path="filterV2", type="string", optional=true)
	public String filterV2;		

	/**
	 * These are primitive booleans, so authoring and enableProto read false whenever nothing
	 * assigns them, and an absent key cannot be told apart from an explicit false.
	 */
	@JSONPath(path="authoring", type="boolean", optional=true)
	public boolean authoring;
	
	@JSONPath(path="enableProto", type="boolean", optional=true)
	public boolean enableProto;
	
	@JSONPath(path="select_bo", type="array", arrayType=String.class, optional=true)
	public String[] select_bo;	

	@JSONPath(path="select_rel", type="array", arrayType=String.class, optional=true)
	public String[] select_rel;	
}
