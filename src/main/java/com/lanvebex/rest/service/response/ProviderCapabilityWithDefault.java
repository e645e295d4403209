/*
 * Pairs a capability id with a value and a ValueType; each instance starts with haveDefault false,
 * ValueType.String and an empty-string value.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.ValueType;

public class ProviderCapabilityWithDefault {

	public String id;
	public boolean haveDefault = false;
	public ValueType valueType = ValueType.String;
	public Object value = "";
}
