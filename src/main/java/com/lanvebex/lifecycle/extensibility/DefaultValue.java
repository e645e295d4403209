/*
 * Pairs an untyped default value with its ValueType; both are set once at construction and never
 * change.
 */
package com.lanvebex.lifecycle.extensibility;

public class DefaultValue {
	private final ValueType type;
	private final Object value;

	public DefaultValue(ValueType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public ValueType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
