/*
 * Holds a single required physicalid of the id type; optionsResponse uses it for hasExtProviders.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class pidArray {
	@JSONPath(path="physicalid", type="id")
	public EnoviaID id;
}
