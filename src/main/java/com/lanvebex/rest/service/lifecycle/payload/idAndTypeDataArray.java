/*
 * Wraps one required data array of pidAndTypeArray entries, held in idAndType.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.JSONPath;

public class idAndTypeDataArray {
	@JSONPath(path="data", type="array", arrayType=pidAndTypeArray.class)
	public pidAndTypeArray[] idAndType;
}
