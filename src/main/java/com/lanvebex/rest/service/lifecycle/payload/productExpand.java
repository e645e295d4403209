/*
 * Binds a body with one required string, read from the pid key.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class productExpand {
	@JSONPath(path="pid", type="string")
	public String pid;
}
