/*
 * Carries a caller-chosen value for the expand option with the matching id, tagged with its type.
 */
package com.lanvebex.lifecycle.extensibility;

public class ExpandOptionValue {
	public int id;
	public ExpandOptionType type;
	public java.lang.Object value;
}
