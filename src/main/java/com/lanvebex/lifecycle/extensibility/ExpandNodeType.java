/*
 * Tells whether an expand node stands for an object or a relation; IExpandNode.getType returns it.
 */
package com.lanvebex.lifecycle.extensibility;

public enum ExpandNodeType {
	Object,
	Relation,
}
