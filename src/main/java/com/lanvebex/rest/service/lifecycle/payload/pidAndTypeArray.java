/*
 * Pairs a required physicalid of the id type with an optional type string; getCaps,
 * getOptionsWithType and idAndTypeDataArray all reuse it.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class pidAndTypeArray {
	@JSONPath(path="physicalid", type="id")
	public EnoviaID id;

	@JSONPath(path="type", type="string", optional=true)
	public String type;	
}
