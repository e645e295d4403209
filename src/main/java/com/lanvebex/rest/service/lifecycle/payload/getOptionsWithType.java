/*
 * Same shape as getOptions, but the data entries are pidAndTypeArray items, held in objs.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class getOptionsWithType {
	@JSONPath(path="data", type="array", arrayType=pidAndTypeArray.class)
	public pidAndTypeArray[] objs;

	@JSONPath(path="command", type="string", optional=true)
	public String command;
}
