/*
 * Holds the request body for an expand call: a required array of root strings, plus two optional
 * string arrays read from select_bo and select_rel.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class ExpandParam {
	@JSONPath(path="roots", type="array", arrayType=String.class)
	public String[] roots;
	
	@JSONPath(path="select_bo", type="array", arrayType=String.class, optional=true)
	public String[] select_bo;	

	@JSONPath(path="select_rel", type="array", arrayType=String.class, optional=true)
	public String[] select_rel;	
}
