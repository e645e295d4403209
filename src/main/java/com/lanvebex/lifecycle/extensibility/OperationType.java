/*
 * Lists operations, each with a fixed integer val from 0 to 12 that stays the same if constants
 * are reordered, unlike ordinal().
 */
package com.lanvebex.lifecycle.extensibility;

public enum OperationType {

	Invalid(0),
	Duplicate(1),
	Branch(2),
	Compare(3),
	Merge(4),
	Revise(5),
	Maturity(6),
	Delete(7),
	Share(8),
	Move(9),
	ChangeOwner(10),
	Lock(11),
	Unlock(12),
	
	;
	
	public final int val;
	OperationType(int val) {
		this.val = val;
	}

}
