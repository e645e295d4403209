/*
 * Value kinds with explicit integer codes 0 to 2, independent of declaration order.
 */
package com.lanvebex.lifecycle.extensibility;

public enum ValueType {
	Bool(0),
	String(1),
	Int(2),
	
	;
	public final int val;
	ValueType(int val) {
		this.val = val;
	}

}
