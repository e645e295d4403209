/*
 * Binds an input body in which every key is marked optional: three string arrays (ids, attributes,
 * childAttributes) and three boolean flags.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class dupInfoInput {
	@JSONPath(path="ids", type="array", arrayType=String.class, optional=true)
	public String[] ids;	
	
	@JSONPath(path="attributes", type="array", arrayType=String.class, optional=true)
	public String[] attributes;	

	@JSONPath(path="childAttributes", type="array", arrayType=String.class, optional=true)
	public String[] childAttributes;	
	
	@JSONPath(path="getDesignTables", type="bool", optional=true)
	public boolean getDesignTables;
	
	@JSONPath(path="getSpecificationDocs", type="bool", optional=true)
	public boolean getSpecificationDocs;
	
	/**
	 * The false initializer is the value useIndex keeps when nothing assigns it; the other two
	 * flags get the same value from Java's defaults.
	 */
	@JSONPath(path="useIndex", type="boolean", optional=true)
	public boolean useIndex=false;
	
}
