/*
 * Describes one entry of a getOptions data array: a required physicalid of the id type, plus
 * optional type, tenant and name strings.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class getOptsArray {
	@JSONPath(path="physicalid", type="id")
	public EnoviaID id;

	@JSONPath(path="type", type="string", optional=true)
	public String type;
	
	@JSONPath(path="tenant", type="string", optional=true)
	public String tenant;
	
	@JSONPath(path="name", type="string", optional=true)
	public String name;	
}
