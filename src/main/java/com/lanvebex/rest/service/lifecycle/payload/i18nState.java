/*
 * Describes one state entry of an i18n request; only state is required, and policy, type and state
 * carry no type tag in their annotations.
 */
package com.lanvebex.rest.service.lifecycle.payload;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class i18nState {
	@JSONPath(path="physicalid", type="id", optional=true)
	public EnoviaID physicalid;	
	
	@JSONPath(path="policy", optional=true)
	public String policy;	

	@JSONPath(path="type", optional=true)
	public String type;	
	
	@JSONPath(path="state")
	public String state;
}
