/*
 * Describes one object in an options result, with a required physicalid of the id type and a
 * required type string.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class optionsResponseResultObjects {
	@JSONPath(path="physicalid", type="id")
	public EnoviaID id;
	
	@JSONPath(path="type", type="string")
	public String type;
}
