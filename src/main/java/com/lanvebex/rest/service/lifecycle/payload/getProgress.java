/*
 * Binds a progress query with an optional id string and two optional boxed flags, cancel and
 * background, both initialized to false rather than null.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class getProgress {
	@JSONPath(path="id", type="string", optional=true)
	public String id;

	@JSONPath(path="cancel", type="boolean", optional=true)
	public Boolean cancel=false;	

	@JSONPath(path="background", type="boolean", optional=true)
	public Boolean background=false;
}
